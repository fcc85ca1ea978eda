/*
 * Writes a readable dump of a received message to a stream: the id and attributes in aligned
 * columns, a separator, then the body. Four known attribute names get friendlier labels, and the
 * two timestamp attributes are shown as formatted dates.
 */
package com.dalbelix.bloxweb.mq;

import com.dalbelix.bloxweb.util.TimeUtils;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

/**
 * Helper class for queue messaging utility functions
 */
public class QueueUtils
{
    /**
     * Prints the details of the provided queue message to the {@code OutputStream}.
     */
    public static void print(ReceivedQueueMessage message, OutputStream stream)
    {
        Map<String,String> attributes = message.getAttributes();
        PrintWriter writer = new PrintWriter(stream);
        // Without attributes only a bare id line is printed. With attributes, the id is padded
        // like the other rows.
        if (attributes == null || attributes.isEmpty()) {
            writer.println("message id: " + message.getId());
        }
        else {
            printAttribute(writer, "message id", message.getId());

            for (Map.Entry<String,String> entry : attributes.entrySet()) {
                String name = entry.getKey();
                String value = entry.getValue();

                printAttribute(writer, name, value);
            }
        }

        writer.println("---------------------------------------");
        // The body bytes are decoded as UTF-8.
        writer.println(new String(message.getBody().serialize(), StandardCharsets.UTF_8));
        writer.println("");
        // The writer is flushed but not closed, so the output reaches the stream and the caller
        // keeps ownership of the stream.
        writer.flush();
    }

    private static void printAttribute(PrintWriter writer, String name, String value)
    {
        String outName = name;
        String outVal = value;

        if (name.equals("SentTimestamp")) {
            outName = "sent at";
            outVal = formatEpoch(value);
        }
        else if (name.equals("ApproximateFirstReceiveTimestamp")) {
            outName = "approx. first received at";
            outVal = formatEpoch(value);
        }
        else if (name.equals("ApproximateReceiveCount")) {
            outName = "approx. receive count";
        }
        else if (name.equals("SenderId")) {
            outName = "account";
        }

        // Both columns are left-justified to 26 characters, and the extra println leaves a blank
        // line after each row.
        writer.printf("%-26s : %-26s%n", outName, outVal);
        writer.println();
    }

    private static String formatEpoch(String epoch)
    {
        // The value is read as milliseconds since the epoch. Anything that fails to parse, such as
        // "abc", is returned as given.
        try {
            return TimeUtils.format(
                    new Date(Long.parseLong(epoch)));
        }
        catch (Exception e) {
            return epoch;
        }
    }
}
