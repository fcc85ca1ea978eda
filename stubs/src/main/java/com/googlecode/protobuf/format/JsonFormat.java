// Stand-in for protobuf-java-format's JsonFormat as the code calls it: with Strictness and
// int/Strictness constructors, which no published release has.
package com.googlecode.protobuf.format;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.stream.MalformedJsonException;
import com.google.protobuf.ByteString;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.EnumValueDescriptor;
import com.google.protobuf.Descriptors.FieldDescriptor;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.Message;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.Map;

/**
 * Prints protobuf messages as JSON and merges JSON into message builders, working from the
 * messages' descriptors. Keys are the proto field names (extensions as "[full.name]"), enums go by
 * name, bytes as base64, 64-bit integers as plain numbers; output is compact.
 *
 * Strictness governs parsing. Strict parsing takes standard JSON only and rejects unknown fields,
 * nulls, text after the object, and numbers, booleans or enums in any other JSON type than their
 * own. Loose parsing takes lenient JSON, skips unknown fields and nulls, and also accepts numbers
 * and booleans in quotes and enums by number.
 */
public class JsonFormat {

  public static enum Strictness {
    STRICT, LOOSE
  }

  private final Strictness _strictness;

  /**
   * Loose, as the published library's only constructor was: it skipped unknown fields.
   */
  public JsonFormat() {
    this(Strictness.LOOSE);
  }

  public JsonFormat(Strictness strictness) {
    _strictness = strictness;
  }

  /**
   * A strictness level: 0 is loose, 1 is strict.
   */
  public JsonFormat(int level) {
    this(toStrictness(level));
  }

  private static Strictness toStrictness(int level) {
    if (level == 0)
      return Strictness.LOOSE;
    if (level == 1)
      return Strictness.STRICT;
    throw new IllegalArgumentException("No JsonFormat strictness level " + level);
  }

  public static class ParseException extends IOException {
    private static final long serialVersionUID = 1L;

    public ParseException(String message) {
      super(message);
    }
  }

  // Printing

  public String printToString(Message message) {
    try {
      StringWriter text = new StringWriter();
      printMessage(new JsonWriter(text), message);
      return text.toString();
    } catch (IOException e) {
      throw new RuntimeException("Writing to a StringWriter threw an IOException", e);
    }
  }

  /**
   * Writes UTF-8 and leaves the stream open.
   */
  public void print(Message message, OutputStream output) throws IOException {
    Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8);
    printMessage(new JsonWriter(writer), message);
    writer.flush();
  }

  private void printMessage(JsonWriter out, Message message) throws IOException {
    out.beginObject();
    for (Map.Entry<FieldDescriptor, Object> entry : message.getAllFields().entrySet()) {
      FieldDescriptor field = entry.getKey();
      out.name(field.isExtension() ? "[" + field.getFullName() + "]" : field.getName());
      if (field.isRepeated()) {
        out.beginArray();
        for (Object value : (List<?>) entry.getValue())
          printValue(out, field, value);
        out.endArray();
      } else {
        printValue(out, field, entry.getValue());
      }
    }
    out.endObject();
  }

  private void printValue(JsonWriter out, FieldDescriptor field, Object value) throws IOException {
    switch (field.getJavaType()) {
      case MESSAGE:
        printMessage(out, (Message) value);
        break;
      case ENUM:
        out.value(((EnumValueDescriptor) value).getName());
        break;
      case STRING:
        out.value((String) value);
        break;
      case BYTE_STRING:
        // Bytes are printed as base64 here, whereas the published JsonFormat prints a bytes field
        // as an escaped text string of its byte values.
        out.value(Base64.getEncoder().encodeToString(((ByteString) value).toByteArray()));
        break;
      case BOOLEAN:
        out.value((Boolean) value);
        break;
      case FLOAT:
      case DOUBLE:
        double d = ((Number) value).doubleValue();
        // JSON has no NaN or infinities, so they go as the strings Java prints for them.
        if (Double.isNaN(d) || Double.isInfinite(d))
          out.value(value.toString());
        else
          out.jsonValue(value.toString());
        break;
      case INT:
        if (isUnsigned(field))
          out.jsonValue(Integer.toUnsignedString((Integer) value));
        else
          out.value((Integer) value);
        break;
      case LONG:
        if (isUnsigned(field))
          out.jsonValue(Long.toUnsignedString((Long) value));
        else
          out.value((Long) value);
        break;
    }
  }

  private static boolean isUnsigned(FieldDescriptor field) {
    switch (field.getType()) {
      case UINT32:
      case FIXED32:
      case UINT64:
      case FIXED64:
        return true;
      default:
        return false;
    }
  }

  // Parsing

  /**
   * Reads UTF-8 and leaves the stream open.
   */
  public void merge(InputStream input, Message.Builder builder) throws IOException {
    merge(new InputStreamReader(input, StandardCharsets.UTF_8),
        ExtensionRegistry.getEmptyRegistry(), builder);
  }

  public void merge(Readable input, ExtensionRegistry extensionRegistry, Message.Builder builder)
      throws IOException {
    JsonReader in = new JsonReader(toReader(input));
    in.setLenient(!isStrict());
    try {
      mergeObject(in, extensionRegistry, builder);
      if (isStrict() && in.peek() != JsonToken.END_DOCUMENT)
        throw new ParseException("Text after the JSON object at " + in.getPath());
    } catch (MalformedJsonException | EOFException e) {
      throw new ParseException(e.getMessage());
    } catch (IllegalStateException | IllegalArgumentException e) {
      // Gson's wrong-token errors, and number and base64 syntax errors.
      throw new ParseException(e.getMessage() + " at " + in.getPath());
    }
  }

  private boolean isStrict() {
    return _strictness == Strictness.STRICT;
  }

  private static Reader toReader(Readable input) throws IOException {
    if (input instanceof Reader)
      return (Reader) input;
    StringBuilder text = new StringBuilder();
    CharBuffer buffer = CharBuffer.allocate(4096);
    while (input.read(buffer) != -1) {
      buffer.flip();
      text.append(buffer);
      buffer.clear();
    }
    return new StringReader(text.toString());
  }

  private void mergeObject(JsonReader in, ExtensionRegistry extensionRegistry,
      Message.Builder builder) throws IOException {
    Descriptor type = builder.getDescriptorForType();
    expect(in, JsonToken.BEGIN_OBJECT, type.getFullName());
    in.beginObject();
    while (in.hasNext()) {
      String name = in.nextName();
      FieldDescriptor field = null;
      Message extensionDefault = null;
      if (name.startsWith("[") && name.endsWith("]")) {
        ExtensionRegistry.ExtensionInfo extension =
            extensionRegistry.findExtensionByName(name.substring(1, name.length() - 1));
        if (extension != null && extension.descriptor.getContainingType() == type) {
          field = extension.descriptor;
          extensionDefault = extension.defaultInstance;
        }
      } else {
        field = type.findFieldByName(name);
      }
      if (field == null) {
        if (isStrict())
          throw new ParseException("Unknown field \"" + name + "\" in " + type.getFullName()
              + " at " + in.getPath());
        in.skipValue();
        continue;
      }
      if (skippedNull(in, field))
        continue;
      if (field.isRepeated()) {
        expect(in, JsonToken.BEGIN_ARRAY, field.getFullName());
        in.beginArray();
        while (in.hasNext()) {
          if (!skippedNull(in, field))
            builder.addRepeatedField(field,
                readValue(in, extensionRegistry, builder, field, extensionDefault));
        }
        in.endArray();
      } else {
        builder.setField(field, readValue(in, extensionRegistry, builder, field, extensionDefault));
      }
    }
    in.endObject();
  }

  /**
   * A null stands for no value: loose parsing skips it, strict parsing rejects it.
   */
  private boolean skippedNull(JsonReader in, FieldDescriptor field) throws IOException {
    if (in.peek() != JsonToken.NULL)
      return false;
    if (isStrict())
      throw new ParseException("null for field " + field.getFullName() + " at " + in.getPath());
    in.nextNull();
    return true;
  }

  private Object readValue(JsonReader in, ExtensionRegistry extensionRegistry,
      Message.Builder builder, FieldDescriptor field, Message extensionDefault)
      throws IOException {
    JsonToken token = in.peek();
    switch (field.getJavaType()) {
      case MESSAGE:
        Message.Builder sub = extensionDefault != null ? extensionDefault.newBuilderForType()
            : builder.newBuilderForField(field);
        mergeObject(in, extensionRegistry, sub);
        return sub.buildPartial();
      case STRING:
        expect(in, JsonToken.STRING, field.getFullName());
        return in.nextString();
      case BYTE_STRING:
        expect(in, JsonToken.STRING, field.getFullName());
        // Bytes are read back from base64 here, whereas the published JsonFormat unescapes the
        // text string form it prints.
        return ByteString.copyFrom(Base64.getDecoder().decode(in.nextString()));
      case ENUM:
        EnumValueDescriptor value;
        if (token == JsonToken.NUMBER && !isStrict()) {
          value = field.getEnumType().findValueByNumber(in.nextInt());
        } else {
          expect(in, JsonToken.STRING, field.getFullName());
          value = field.getEnumType().findValueByName(in.nextString());
        }
        if (value == null)
          throw new ParseException("Unknown value for enum field " + field.getFullName() + " at "
              + in.getPath());
        return value;
      case BOOLEAN:
        if (token == JsonToken.BOOLEAN)
          return in.nextBoolean();
        String bool = scalarText(in, field, JsonToken.BOOLEAN);
        if (bool.equals("true") || bool.equals("false"))
          return Boolean.valueOf(bool);
        throw new ParseException("Not a boolean for field " + field.getFullName() + " at "
            + in.getPath());
      case FLOAT:
        return Float.parseFloat(scalarText(in, field, JsonToken.NUMBER));
      case DOUBLE:
        return Double.parseDouble(scalarText(in, field, JsonToken.NUMBER));
      case INT:
        String i = scalarText(in, field, JsonToken.NUMBER);
        return isUnsigned(field) ? Integer.parseUnsignedInt(i) : Integer.parseInt(i);
      case LONG:
        String l = scalarText(in, field, JsonToken.NUMBER);
        return isUnsigned(field) ? Long.parseUnsignedLong(l) : Long.parseLong(l);
      default:
        throw new ParseException("Unsupported field type of " + field.getFullName());
    }
  }

  /**
   * The text of a number or boolean. Loose parsing also takes it in quotes; strict parsing does
   * only for the float specials NaN, Infinity and -Infinity, which plain JSON cannot hold.
   */
  private String scalarText(JsonReader in, FieldDescriptor field, JsonToken kind)
      throws IOException {
    if (in.peek() == kind)
      return in.nextString();
    expect(in, JsonToken.STRING, field.getFullName());
    String text = in.nextString();
    boolean floatSpecial = (field.getJavaType() == FieldDescriptor.JavaType.FLOAT
        || field.getJavaType() == FieldDescriptor.JavaType.DOUBLE)
        && (text.equals("NaN") || text.equals("Infinity") || text.equals("-Infinity"));
    if (isStrict() && !floatSpecial)
      throw new ParseException("Expected " + kind + " but found a string for field "
          + field.getFullName() + " at " + in.getPath());
    return text;
  }

  private static void expect(JsonReader in, JsonToken expected, String what) throws IOException {
    JsonToken found = in.peek();
    if (found != expected)
      throw new ParseException("Expected " + expected + " for " + what + " but found " + found
          + " at " + in.getPath());
  }
}
