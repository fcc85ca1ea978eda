package com.dalbelix.bloxweb.client;

import com.google.common.base.Function;
import com.google.common.collect.Maps;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.xml.bind.DatatypeConverter;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpURI;

/**
 * Signs a request with SHA512withRSA and adds "Authorization: username:algorithm:base64signature".
 * It has to run after the digest, content-type, date and x-dalbelix-* headers are final, because
 * later changes are not covered by the signature.
 */
public class SignFunction implements Function<HttpExchange, HttpExchange>
{
  private PrivateKey _key;
  private String _username;
  private String _algorithm;
  private Set<Pattern> _headerPatterns;
  
  public SignFunction(String username, PrivateKey key)
  {
    _username = username;
    _key = key;
    _algorithm = "SHA512withRSA";
    _headerPatterns = new HashSet<Pattern>();
    _headerPatterns.add(Pattern.compile("^x-dalbelix-.+$", Pattern.CASE_INSENSITIVE));
  }
  
  @Override
  public HttpExchange apply(HttpExchange exchange)
  {
    // A fresh random nonce is added before signing. It matches the x-dalbelix- pattern, so it is
    // signed and makes each signature different even for identical requests.
    exchange.addRequestHeader("x-dalbelix-nonce", 
      UUID.randomUUID().toString());
    
    HttpFields fields = exchange.getRequestFields();

    // A TreeSet keeps the names sorted, which gives the signed text a stable header order.
    Set<String> normalizedHeaderNames = new TreeSet<String>();
    Map<String, String> normalizedHeaderValues = Maps.newHashMap();

    // Normalize the matching headers:
    //   trim leading and trailing whitespace on header values
    //   convert-to-lowercase the header names
    //   replace every line fold and following whitespace by a single space
    
    for(String headerName : Collections.list(fields.getFieldNames()))
    {
      for(Pattern headerPattern : _headerPatterns)
      {
        if(!headerPattern.matcher(headerName).matches())
          continue;
         
        Pattern foldedLinePattern = Pattern.compile("[\\s]*\\n[\\s]*");
        String normalizedHeaderName = headerName.toLowerCase(Locale.ENGLISH);
        String normalizedHeaderValue = "";
        // Repeated values are trimmed and joined with commas, so " a " and "b" give "a,b". The
        // trailing comma is cut below.
        for(String value : Collections.list(fields.getValues(headerName)))
          normalizedHeaderValue += value.trim() + ",";
        normalizedHeaderValue = normalizedHeaderValue.substring(0, 
          normalizedHeaderValue.length() - 1);
        
        normalizedHeaderNames.add(normalizedHeaderName);
        normalizedHeaderValues.put(normalizedHeaderName, 
          foldedLinePattern.matcher(normalizedHeaderValue).replaceAll(" "));
      }
    }
    
    HttpURI httpuri = new HttpURI(exchange.getURI());
    
    StringBuilder buf = new StringBuilder(exchange.getMethod());
    buf.append("\n");
    // Method, digest, content-type and date each take one line, which is empty when the header is
    // absent, so the layout never shifts.
    buf.append(fields.containsKey("digest") ?
        fields.getStringField("digest") : "");
    buf.append("\n");
    buf.append(fields.containsKey("content-type") ?
        fields.getStringField("content-type") : "");
    buf.append("\n");
    buf.append(fields.containsKey("date") ?
        fields.getStringField("date") : "");
    // Each matched header adds one "name:value" line, for example "x-dalbelix-nonce:<uuid>".
    for(String headerName : normalizedHeaderNames)
    {
      buf.append("\n");
      buf.append(headerName + ":");
      buf.append(normalizedHeaderValues.get(headerName));
    }
    buf.append("\n");
    // Path with params, then the query, username and algorithm name complete the text. Any change
    // to this layout changes every signature.
    buf.append(httpuri.getPathAndParam());
    if(httpuri.hasQuery())
    {
      buf.append("?");
      buf.append(httpuri.getQuery());
    }
    buf.append("\n");
    buf.append(_username);
    buf.append("\n");
    buf.append(_algorithm);
    
    String b64sig;
    try
    {
      Signature s = Signature.getInstance(_algorithm);

      s.initSign(_key);
      s.update(buf.toString().getBytes("UTF-8"));
      b64sig = DatatypeConverter.printBase64Binary(s.sign());
    }
    catch(NoSuchAlgorithmException ex)
    {
      // Function.apply cannot declare checked exceptions, so every signing failure is rethrown
      // unchecked.
      throw new RuntimeException(ex);
    }
    catch(InvalidKeyException ex)
    {
      throw new RuntimeException(ex);
    }
    catch(UnsupportedEncodingException ex)
    {
      throw new RuntimeException(ex);
    }
    catch(SignatureException ex)
    {
      throw new RuntimeException(ex);
    }

    exchange.addRequestHeader("Authorization",
      _username + ":" + _algorithm + ":" + b64sig);
    
    return exchange;
  }

}
