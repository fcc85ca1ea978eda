package com.dalbelix.net;

import com.google.common.base.Predicates;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimaps;
import com.google.common.collect.Ordering;
import com.google.common.net.MediaType;
import com.google.common.primitives.Ints;

import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Utility classes for dealing with HTTP "Accept" headers.
 * 
 * An HTTP Accept header might look something like:
 * 
 * <code>
 * Accept: audio/*; q=0.2, audio/basic
 * </code>
 * 
 * This means that the client prefers "audio/basic" documents, but will also
 * accept audio/* documents with a quality scaling factor of 0.2.
 */
public class AcceptHeaderUtils
{
  /**
   * Compares media types appropriately for sorting. Takes subtype wildcards
   * (image/*) and introduced parameters (image/png;level=3) into account.
   */
  public static final Ordering<MediaType> mediaPreferenceOrdering
                                     = new Ordering<MediaType>() {
        @Override
        public int compare(MediaType left, MediaType right)
        {
          float leftQuality = getQualityFactor(left);
          float rightQuality = getQualityFactor(right);
          
          if (leftQuality != rightQuality) {
            // The arguments are reversed so that higher q sorts first, e.g. 1.0 before 0.2.
            return Float.compare(rightQuality, leftQuality);
          }
          
          // check whether the media types use wildcards at all
          boolean leftWildcard = left.hasWildcard();
          boolean rightWildcard = right.hasWildcard();
          
          // if exactly one type uses wildcard, order the 
          // wildcarded type after the other
          if (leftWildcard && !rightWildcard) {
            return 1;
          } else if (!leftWildcard && rightWildcard) {
            return -1;
          } else if (leftWildcard && rightWildcard) {
            // both types use wildcards, the catch all wildcard is ordered last
            boolean leftAny = "*".equals(left.type());
            boolean rightAny = "*".equals(right.type());
            if (leftAny && !rightAny) {
              return 1;
            } else if (!leftAny && rightAny) {
              return -1;
            }
          }
          
          // fall back on comparing the amount of parameters, since media
          // types with more parameters are more specific
          return Ints.compare(right.parameters().size(),
                              left.parameters().size());
        }
      };
  
  /**
   * Splits the header into components, requires messages also be split on
   * "comma", which is amiguous in a media parameter. TODO is it worth
   * improving?
   * 
   * @param req
   * @return an array containing entries for each message split by [;,]. Empty
   *         array if no accept header was set.
   */
  public static String[] parseAcceptHeader(HttpServletRequest req)
  {
    if (req.getHeader("Accept") != null)
      return req.getHeader("Accept").split("[;,]");
    else
      return new String[] {};
  }
  
  /**
   * Returns the Accept header from the request sorted by the client preference
   * for the media types.
   * @param req
   * @return An empty list if no accept header was set.
   */
  public static List<MediaType> sortedAcceptHeader(HttpServletRequest req)
  {
    if (req.getHeader("Accept") == null)
      return ImmutableList.of();
    else
      return sortedAcceptHeader(req.getHeader("Accept"));
  }
  
  /**
   * Returns the Accept header from the request sorted by the client preference
   * for the media types.
   * @param acceptHeader An accept header, should not be null.
   * @return An empty list if no accept header was set.
   */
  public static List<MediaType> sortedAcceptHeader(String acceptHeader)
  {
    if (acceptHeader == null || acceptHeader.isEmpty())
      return ImmutableList.of();
    else {
      List<MediaType> acceptedTypes = Lists.newArrayList();
      
      // A comma inside a quoted parameter value also splits here, so that entry fails to parse and
      // is dropped.
      for (String str : acceptHeader.split(",")) {
        try {
          // Trimmed so the space after each comma does not reach the parser.
          acceptedTypes.add(MediaType.parse(str.trim()));
        } catch (IllegalArgumentException e) {
          // is thrown on invalid media types, we ignore them.
        }
      }
      
      return mediaPreferenceOrdering.sortedCopy(acceptedTypes);
    }
  }
  
  /**
   * Tests whether the media type is a subtype wildcard. e.g. "image/*"
   */
  public static boolean hasSubtypeWildcard(MediaType type)
  {
    return "*".equals(type.subtype());
  }
  
  /**
   * Extracts the quality factor parameter from a media type. If no quality
   * factor is given, the default '1.0' is assumed. If the quality factor has
   * no value or is not a float, then a 0.0 is assumed.
   */
  public static float getQualityFactor(MediaType mediaType)
  {
    if (!mediaType.parameters().containsKey("q"))
      return 1.0f;
    
    try {
      Iterator<String> it = mediaType.parameters().get("q").iterator();
      return !it.hasNext() ? 0 : Float.parseFloat(it.next());
    } catch (Exception e) {
      // ignore, any type of exception is also just a 0
      return 0;
    }
  }
  
  /**
   * Tests whether the accept header array accepts the specified media type and
   * subtype. Takes into account subtype wildcards and the catch all wildcard.
   * 
   * @param headerAccept
   * @see #parseAcceptHeader(HttpServletRequest)
   */
  public static boolean accepts(String[] headerAccept,
                                String type,
                                String subtype)
  {
    boolean mimeSupported = false;
    
    for (String accept : headerAccept)
      try {
        MediaType mt = MediaType.parse(accept.trim());
        
        if (mt.equals(MediaType.ANY_TYPE))
          mimeSupported = true;
        else if (mt.type().equals(type) && (hasSubtypeWildcard(mt)
                || mt.subtype().equals(subtype)))
          mimeSupported = true;
      } catch (IllegalArgumentException e) {
        // ignore, this is perfectly valid
      }
    
    return mimeSupported;
  }
  
  /**
   * Computes the best fitting media type for the request.
   * @param req
   * @param acceptable
   * @return The best match or, if nothing matches the accept header,
   *           the first element from {@code acceptable}.
   */
  public static MediaType computeBestMatch(HttpServletRequest req,
                                           String[] acceptable)
  {
    return computeBestMatch(req.getHeader("Accept"), acceptable);
  }
  
  /**
   * Computes the best fitting media type for an accept header.
   * @param headerAccept
   * @param acceptable
   * @return The best match or, if nothing matches the accept header,
   *           the first element from {@code acceptable}.
   */
  public static MediaType computeBestMatch(String headerAccept,
                                           String[] acceptable)
  {
    // The asserts only run with -ea. Without them an empty array skips the loop and then fails at
    // acceptable[0].
    assert acceptable != null;
    assert acceptable.length > 0;
    
    List<MediaType> sortedAccept = sortedAcceptHeader(headerAccept);
    
    // An unmatched type scores sortedAccept.size(), which is below MAX_VALUE. So the first
    // acceptable entry is chosen when nothing matches, including when the header is absent.
    int bestIdx = Integer.MAX_VALUE;
    MediaType bestMatch = null;
    
    for (String str : acceptable) {
      // Acceptable entries are not guarded, so an unparsable one throws IllegalArgumentException.
      MediaType mt = MediaType.parse(str);
      int idx = matchIndex(mt, sortedAccept);
      
      if (idx < bestIdx) {
        bestMatch = mt;
        bestIdx = idx;
      }
    }
    
    return bestMatch == null ? MediaType.parse(acceptable[0]) : bestMatch;
  }
  
  /**
   * Returns the index of the first header range that contains mt, or size() when none does, so a
   * miss ranks after every match.
   */
  public static int matchIndex(MediaType mt, List<MediaType> sortedAccept)
  {
    for (int i = 0; i < sortedAccept.size(); i++)
      if (mt.is(withoutQualityFactor(sortedAccept.get(i))))
        return i;
    
    return sortedAccept.size();
  }
  
  private static MediaType withoutQualityFactor(MediaType range)
  {
    return range.withParameters(Multimaps.filterKeys(range.parameters(),
        Predicates.not(Predicates.equalTo("q"))));
  }
}
