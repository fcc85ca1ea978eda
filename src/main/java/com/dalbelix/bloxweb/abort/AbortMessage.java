package com.dalbelix.bloxweb.abort;

import com.google.common.collect.Iterables;
import com.google.common.collect.Ordering;
import com.google.common.primitives.Ints;
import com.dalbelix.bloxweb.SimpleErrorCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringEscapeUtils;

/**
 * An abort message is a message that is represented on an abort by a
 * printout with the following format:
 *  ###ABORT###<statusCode>###message###ENDABORT###
 *
 * Multiple abort messages may appear within one printout. For example,
 * the following printout will contain two abort messages:
 *
 * "###ABORT###409###abortMessage1###ENDABORT######ABORT###426###abortMessage2###ENDABORT###"
 *
 * The first abort message has a status code of "409" and a message of
 * "abortMessage1", whereas the second abort message has a status code
 * of "426" and a message of "abortMessage2".
 */
public final class AbortMessage
{
    /**
     * Reluctant quantifiers keep back-to-back blocks apart, so the two-message printout in the
     * class comment yields two matches rather than one. Group 2 is the status code and must be at
     * least one character long. Group 3 is the message and may be empty.
     */
    private static Pattern abortPattern =
            Pattern.compile("(###ABORT###(.+?)###(.*?)###ENDABORT###)");
    private final int _httpStatusCode;
    private final String _message;

    public AbortMessage(int statusCode, String message) {
        _httpStatusCode = statusCode;
        _message = message;
    }

    /**
     * For status 409 and message "abortMessage1", this returns
     * {"http_status_code":409,"message":"abortMessage1"}, or {"http_status_code":409} when
     * includeMessage is false.
     */
    public String toJson(boolean includeMessage)
    {
        StringBuilder sw = new StringBuilder();
        sw.append("{");

        sw.append("\"http_status_code\":");
        sw.append(_httpStatusCode);
        if (includeMessage)
        {
            sw.append(",");

            // Message field.
            sw.append("\"message\":");
            sw.append(wrapString("\"", _message));
        }

        sw.append("}");

        return sw.toString();
    }



    /**
     * Returns the list of all abort messages in the given document.
     */
    public static List<AbortMessage> getAbortMessages(String document)
    {
        // The document must be non-null, because Pattern.matcher rejects null.
        Matcher matcher = abortPattern.matcher(document);
        List<AbortMessage> abortMessages = new ArrayList<>();

        while (matcher.find())
        {
            // Check if format is okay.
            if (matcher.groupCount() != 3)
            {
                continue;
            }

            // It is possible for parsing to fail at this stage.
            Integer httpStatusCode = Ints.tryParse(matcher.group(2));
            if (httpStatusCode == null)
            {
                continue;
            }

            // Messages are added in the order they appear in the document. Any sorting happens
            // later, in sortResponses.
            abortMessages.add(new AbortMessage(httpStatusCode, matcher.group(3)));
        }

        return abortMessages;
    }

    /**
     * Creates a SimpleErrorCode from the given list of abort
     * messages. The result is the same as invoking
     * createSimpleErrorCode(abortMessages, true).
     */
    public static SimpleErrorCode createSimpleErrorCode(List<AbortMessage> abortMessages)
    {
        return createSimpleErrorCode(abortMessages, true);
    }

    /**
     * Creates a SimpleErrorCode from the given list of abort
     * messages. The SimpleErrorCode has as status_code the highest
     * numbered status code in the abortMessages list and, if the
     * "includeMessage" parameter is true, its message will be an
     * string array containing all the messages from the abortMessages
     * list. Each of these messages is encoded as a JSON object that
     * contains an "http_status_code" field and a "message" field,
     * where the "http_status_code" field is always present, but the
     * "message" field may not be, depending on the value of the
     * "includeMessage" parameter.
     */
    public static SimpleErrorCode createSimpleErrorCode(List<AbortMessage> abortMessages,
                                                        boolean includeMessages)
    {
        // An empty list has no highest status code to report, so null and empty are rejected
        // before any work is done.
        if (abortMessages == null || abortMessages.isEmpty())
        {
            throw new IllegalArgumentException("Cannot create a error response from an empty list of abort " +
                    "messages.");
        }

        // Sort responses.
        List<AbortMessage> responses = sortResponses(abortMessages);

        // Build JSON array with abort responses
        String message = "";
        if (includeMessages) {
            StringBuilder sw = new StringBuilder();
            sw.append("[");
            for (AbortMessage r : responses) {
                sw.append(r.toJson(includeMessages));
                sw.append(",");
            }
            // The check above guarantees at least one element, so the character removed here is
            // always the trailing comma and never the opening bracket.
            sw.deleteCharAt(sw.length() - 1);
            sw.append("]");

            message = sw.toString();
        }

        // responses is sorted by ascending status code, so the last element carries the highest
        // one. For 409 and 426, the status is 426.
        return new SimpleErrorCode("APPLICATION_ABORT",
                Iterables.getLast(responses)._httpStatusCode,
                message);
    }

    private String wrapString(String wrapper, String text)
    {
        return wrapper + StringEscapeUtils.escapeJava(text) + wrapper;
    }

    /**
     * Sort the abort messages by status code and message.
     */
    public static List<AbortMessage> sortResponses(List<AbortMessage> toSort)
    {
        // Orders by status code ascending, then by message. Commons Lang ObjectUtils.compare sorts
        // a null message before any non-null one.
        Ordering<AbortMessage> byStatusCodeAndMessage = new Ordering<AbortMessage>()
        {
            @Override
            public int compare(AbortMessage abortMessage, AbortMessage abortMessage2)
            {
                int statusCodeCompare = Ints.compare(abortMessage._httpStatusCode, abortMessage2._httpStatusCode);
                if (statusCodeCompare != 0)
                {
                    return statusCodeCompare;
                }

                return ObjectUtils.compare(abortMessage._message, abortMessage2._message);
            }
        };

        // sortedCopy returns a new list and leaves the caller's list unchanged. Its sort is
        // stable.
        return byStatusCodeAndMessage.sortedCopy(toSort);
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        AbortMessage abortMessage = (AbortMessage) o;
        // equals and hashCode use the same two fields and must stay in step.
        return Objects.equals(_httpStatusCode, abortMessage._httpStatusCode) &&
                Objects.equals(_message, abortMessage._message);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(_message, _httpStatusCode);
    }

    @Override
    public String toString()
    {
        return "AbortMessage{" +
                "_httpStatusCode='" + _httpStatusCode + '\'' +
                ", _message='" + _message + '\'' +
                '}';
    }
}
