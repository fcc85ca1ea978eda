package com.googlecode.protobuf.format;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.google.protobuf.ByteString;
import com.google.protobuf.DescriptorProtos.DescriptorProto;
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileOptions;
import com.google.protobuf.DescriptorProtos.UninterpretedOption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class JsonFormatTest {

  private static FileDescriptorProto.Builder parse(JsonFormat format, String json)
      throws IOException {
    FileDescriptorProto.Builder builder = FileDescriptorProto.newBuilder();
    format.merge(new ByteArrayInputStream(json.getBytes(StandardCharsets.UTF_8)), builder);
    return builder;
  }

  @Test
  public void roundTripsNestedRepeatedEnumAndScalarFields() throws IOException {
    FileDescriptorProto file = FileDescriptorProto.newBuilder()
        .setName("a \"quoted\"\n\u00e9\u0001 name")
        .addDependency("b.proto").addDependency("c.proto")
        .addMessageType(DescriptorProto.newBuilder().setName("M")
            .addField(FieldDescriptorProto.newBuilder().setName("f").setNumber(3)
                .setType(FieldDescriptorProto.Type.TYPE_INT64)
                .setLabel(FieldDescriptorProto.Label.LABEL_REPEATED))
            .addNestedType(DescriptorProto.newBuilder().setName("N")))
        .setOptions(FileOptions.newBuilder().setJavaMultipleFiles(true)
            .addUninterpretedOption(UninterpretedOption.newBuilder()
                .setPositiveIntValue(-1L) // uint64 max
                .setNegativeIntValue(Long.MIN_VALUE)
                .setDoubleValue(Double.NaN)
                .setStringValue(ByteString.copyFrom(new byte[] {0, -1, 42}))))
        .build();

    JsonFormat format = new JsonFormat(JsonFormat.Strictness.STRICT);
    String json = format.printToString(file);
    assertEquals(file, parse(format, json).build());

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    format.print(file, out);
    assertEquals(json, out.toString("UTF-8"));
  }

  @Test
  public void strictRejectsWhatLooseLetsThrough() throws IOException {
    String json = "{\"name\": \"a.proto\", \"colour\": {\"x\": [1, 2]}, "
        + "\"message_type\": [{\"field\": [{\"number\": \"7\", \"type\": 9}]}]}";
    try {
      parse(new JsonFormat(JsonFormat.Strictness.STRICT), json);
      fail("strict parsing took an unknown field");
    } catch (JsonFormat.ParseException e) {
      // expected
    }

    FileDescriptorProto file = parse(new JsonFormat(JsonFormat.Strictness.LOOSE), json).build();
    assertEquals("a.proto", file.getName());
    FieldDescriptorProto field = file.getMessageType(0).getField(0);
    assertEquals(7, field.getNumber());
    assertEquals(FieldDescriptorProto.Type.TYPE_STRING, field.getType());
  }
}
