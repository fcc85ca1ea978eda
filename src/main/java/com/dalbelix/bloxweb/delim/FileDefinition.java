/*
 * Wraps a translated DelimitedFile.FileDefinition for lookups by header. The constructor fixes the
 * header order and a header-to-position map once, and the other methods read either those or the
 * underlying message. A synthetic TDX_OFFSET column is answered even when the file has no such
 * header.
 */
package com.dalbelix.bloxweb.delim;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;

public class FileDefinition {
  private final DelimitedFile.FileDefinition _fd;

  private final Map<String, Integer> _columnIndices;
  private final List<String> _columnHeaders;

  public FileDefinition(DelimitedFile.FileDefinition fd) {
    _fd = fd;
    ImmutableList.Builder<String> builder = ImmutableList.builder();
    ImmutableMap.Builder<String, Integer> indexBuilder = ImmutableMap.builder();
    for(int i = 0; i < _fd.getColumnCount(); i++){
      String header = _fd.getColumn(i).getHeader();
      builder.add(header);
      // Guava's ImmutableMap builder rejects duplicate keys when build is called, so a definition
      // with repeated headers fails at construction.
      indexBuilder.put(header, i);
    }
  
    _columnHeaders = builder.build();
    _columnIndices = indexBuilder.build();
  }

  public List<String> getColumnHeaders(){
    return _columnHeaders;
  }

  public String getDelimiter(){
    return _fd.getDelimiter();
  }

  public boolean hasColumn(String header){
    return _columnHeaders.contains(header);
  }

  public int getColumnIndex(String header){
     // An unknown header gives a null Integer, and unboxing it throws NullPointerException, so
     // callers should check hasColumn first.
     return _columnIndices.get(header);
  }

  public boolean isRequired(String header){
    return getProtoColumn(header).getRequired();
  }

  public int getColumnCount(){
    return _fd.getColumnCount();
  }

  public DelimitedFile.FileColumn getProtoColumn(String header){
    // TDX_OFFSET is synthesized as an optional, absent-able integer column. It takes precedence
    // over any real column with that header, and isRequired returns false for it.
    if("TDX_OFFSET".equals(header))
      return DelimitedFile.FileColumn.newBuilder()
        .setHeader("TDX_OFFSET")
        .setFormat(DelimitedFile.Format.newBuilder()
            .setId("INTEGER"))
            .setRequired(false)
            .setCanBeAbsent(true)
        .build();

    int idx = getColumnIndex(header);
    return _fd.getColumn(idx);
  }

  public DelimitedFile.FileColumn getProtoColumn(int index){
    return _fd.getColumn(index);
  }

  public List<DelimitedFile.FileColumn> getColumns(){
    return _fd.getColumnList();
  }

  public List<DelimitedFile.FileColumn> getOptionalColumns(){
    List<DelimitedFile.FileColumn> cols = Lists.newArrayList();
    for(DelimitedFile.FileColumn col : _fd.getColumnList()) {
      // Columns marked can_be_absent are also not required, so they are included here.
      if(!col.getRequired()){
        cols.add(col);
      }
    }
    return cols;
  }


  public String getName(){
    return _fd.getName();
  }

  public String getFileMode() {
    // An unset mode is reported as the empty string, not null.
    if (_fd.hasMode())
      return _fd.getMode();
    return "";
  }
}
