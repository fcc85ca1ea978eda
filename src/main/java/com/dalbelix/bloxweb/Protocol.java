/*
 * Indexes protobuf message descriptors under a protocol name so that they can be looked up by full
 * or simple name. Descriptors come from a single FileDescriptor or from a FileDescriptorSet, whose
 * files are linked into FileDescriptors one after another; the name-only constructor leaves both
 * indexes empty. Only top-level message types are indexed, so nested messages cannot be looked up.
 * The raw set is kept for getDescriptor() and writeTo and is null unless the set constructor was
 * used.
 */
package com.dalbelix.bloxweb;

import com.google.protobuf.DescriptorProtos.FileDescriptorProto;
import com.google.protobuf.DescriptorProtos.FileDescriptorSet;
import com.google.protobuf.Descriptors;
import com.google.protobuf.Descriptors.Descriptor;
import com.google.protobuf.Descriptors.DescriptorValidationException;
import com.google.protobuf.Descriptors.FileDescriptor;
import com.google.protobuf.InvalidProtocolBufferException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class Protocol {

  private final String _name;
  private final FileDescriptorSet _set;
  /**
   * Keys are names such as "pkg.Foo"; the simple-name map uses "Foo", so equal simple names in
   * different packages overwrite each other there.
   */
  private final Map<String,Descriptor> _descriptorByFullName =
      new HashMap<String,Descriptor>();
  private final Map<String,Descriptor> _descriptorBySimpleName =
      new HashMap<String,Descriptor>();

  public Protocol(String name) {
    _name = name;
    _set = null;
  }

  /**
   * No set is kept, so getDescriptor() returns null for protocols built this way.
   */
  public Protocol(String name, FileDescriptor fd) {
    _name = name;
    _set = null;
    for (Descriptor d : fd.getMessageTypes()) {
      _descriptorByFullName.put(d.getFullName(), d);
      _descriptorBySimpleName.put(d.getName(), d);
    }
  }

  public Protocol(String name, FileDescriptorSet set) {
    _name = name;
    _set = set;
    load();
  }

  /**
   * Parse failures become unchecked RuntimeExceptions; other I/O errors from the stream still
   * surface as IOException.
   */
  public static Protocol parseFrom(String name, InputStream is)
      throws IOException {
    try {
      return new Protocol(name, FileDescriptorSet.parseFrom(is));
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    } catch (InvalidProtocolBufferException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Called from the set constructor, so an override runs before any subclass fields are set.
   */
  protected void load() {
    for (Descriptor d : getMessageDescriptors(_set)) {
      _descriptorByFullName.put(d.getFullName(), d);
      _descriptorBySimpleName.put(d.getName(), d);
    }
  }

  public String getName() {
    return _name;
  }

  public FileDescriptorSet getDescriptor() {
    return _set;
  }

  public void writeTo(OutputStream os) throws IOException {
    _set.writeTo(os);
  }

  public boolean hasDescriptor(String messageName) {
    return _descriptorByFullName.containsKey(messageName)
        || _descriptorBySimpleName.containsKey(messageName);
  }

  /**
   * The full name is tried first, then the simple name. For example, "pkg.Foo" and "Foo" both find
   * pkg.Foo. On a miss, the known simple names are printed to stdout and a RuntimeException is
   * thrown.
   */
  public Descriptor getDescriptor(String messageName) {
    Descriptor d = _descriptorByFullName.get(messageName);
    if (null == d) {
      d = _descriptorBySimpleName.get(messageName);
      if (null == d) {
        System.out.println(_descriptorBySimpleName.keySet());
        throw new RuntimeException("Descriptor for message '" + messageName
            + "' not found in protocol '" + _name + "'");
      }
    }
    return d;
  }

  private static List<Descriptor> getMessageDescriptors(
      FileDescriptorSet fileDescriptorSet
  ) {
    // HashMap iteration order is not defined, so when two files declare the same simple name,
    // which one the simple-name index keeps is arbitrary.
    Map<String,FileDescriptor> fileDescriptors =
        getFileDescriptorMap(fileDescriptorSet);
    List<Descriptor> messageDescriptors = new ArrayList<Descriptor>();
    for (Entry<String,FileDescriptor> entry :
          fileDescriptors.entrySet()) {
      FileDescriptor descriptor = entry.getValue();
      for (Descriptor message : descriptor.getMessageTypes()) {
        messageDescriptors.add(message);
      }
    }
    return messageDescriptors;
  }

  /**
   * Files are linked in list order and each dependency must already have been built. For example,
   * if a.proto imports b.proto, the order [b, a] works, while [a, b] throws "Missing dependency:
   * b.proto". Validation errors are wrapped in RuntimeException.
   */
  public static Map<String,FileDescriptor> getFileDescriptorMap(
      FileDescriptorSet fileDescriptorSet
  ) {
    try {
      Map<String,FileDescriptor> fileDescriptors =
          new HashMap<String,FileDescriptor>();
      for (FileDescriptorProto pb : fileDescriptorSet.getFileList()) {
        List<String> ds = pb.getDependencyList();
        FileDescriptor[] deps = new FileDescriptor[ds.size()];
        for (int i = 0; i < deps.length; i++) {
          FileDescriptor d = fileDescriptors.get(ds.get(i));
          if (null == d) {
            throw new RuntimeException("Missing dependency: " + ds.get(i));
          } else {
            deps[i] = d;
          }
        }
        FileDescriptor fd = Descriptors.FileDescriptor.buildFrom(pb, deps);
        fileDescriptors.put(fd.getName(), fd);
      }
      return fileDescriptors;
    } catch (DescriptorValidationException e) {
      throw new RuntimeException(e);
    }
  }
}
