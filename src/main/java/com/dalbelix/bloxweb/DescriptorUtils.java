package com.dalbelix.bloxweb;

import com.google.common.html.HtmlEscapers;
import com.google.protobuf.DynamicMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.TextFormat;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;

/**
 * Text renderings of protobuf messages and message types, for logs and for the meta pages.
 */
public class DescriptorUtils
{
  /**
   * The message in protobuf text format.
   */
  public static String format(Message message)
  {
    return TextFormat.printToString(message);
  }

  /**
   * Parses the bytes as a message of the given type and formats it. Bytes that do not parse are
   * reported in the text rather than thrown, since the result only goes to logs.
   */
  public static String format(Descriptor descriptor, byte[] bytes)
  {
    try
    {
      return format(DynamicMessage.parseFrom(descriptor, bytes));
    }
    catch (InvalidProtocolBufferException e)
    {
      return "<" + bytes.length + " bytes that are not a valid " + descriptor.getFullName()
          + " message: " + e.getMessage() + ">";
    }
  }

  /**
   * An HTML table of the fields of a message type. A field of a message type links to that
   * message's page: linkPrefix + "&message=" + full name, the same form as MetaHandler's links.
   */
  public static String getHtml(Descriptor descriptor, String linkPrefix)
  {
    StringBuilder b = new StringBuilder();
    b.append("<table>\n");
    b.append("  <tr><th>label</th><th>type</th><th>name</th><th>number</th></tr>\n");
    for (FieldDescriptor field : descriptor.getFields())
    {
      b.append("  <tr><td>").append(label(field)).append("</td><td>");
      if (field.getType() == FieldDescriptor.Type.MESSAGE
          || field.getType() == FieldDescriptor.Type.GROUP)
      {
        String name = field.getMessageType().getFullName();
        b.append(linkPrefix).append("&message=").append(escape(name)).append("\">")
         .append(escape(name)).append("</a>");
      }
      else if (field.getType() == FieldDescriptor.Type.ENUM)
      {
        b.append(escape(field.getEnumType().getFullName())).append(" {");
        for (int i = 0; i < field.getEnumType().getValues().size(); i++)
        {
          b.append(i == 0 ? " " : ", ");
          b.append(escape(field.getEnumType().getValues().get(i).getName()));
        }
        b.append(" }");
      }
      else
      {
        b.append(field.getType().name().toLowerCase());
      }
      b.append("</td><td>").append(escape(field.getName()))
       .append("</td><td>").append(field.getNumber()).append("</td></tr>\n");
    }
    b.append("</table>");
    return b.toString();
  }

  private static String label(FieldDescriptor field)
  {
    if (field.isRepeated())
      return "repeated";
    return field.isRequired() ? "required" : "optional";
  }

  private static String escape(String s)
  {
    return HtmlEscapers.htmlEscaper().escape(s);
  }
}
