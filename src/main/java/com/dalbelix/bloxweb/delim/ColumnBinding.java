/*
 * Wraps a protobuf column binding together with the predicate signature it fills and the file
 * definition whose columns it names. Header formats and the required flag are looked up in the
 * file definition by header name. An optional override can replace the binding's entity-creation
 * mode.
 */
package com.dalbelix.bloxweb.delim;

import com.beust.jcommander.internal.Lists;
import com.google.common.base.Joiner;
import com.dalbelix.bloxweb.logic.PredicateSignature;

import java.util.List;

public class ColumnBinding {
  private final PredicateSignature _type;
  private final FileDefinition _fd;
  private final DelimitedFile.ColumnBinding _cb;
  /**
   * When set, this replaces the mode stored in the protobuf binding; null means the stored mode
   * applies.
   */
  private DelimitedFile.EntityCreation _creationOverride = null;
  
  public ColumnBinding(PredicateSignature type, FileDefinition fd, DelimitedFile.ColumnBinding cb) {
    _type = type;
    _fd = fd;
    _cb = cb;
  }
  
  public PredicateSignature getType() {
    return _type;
  }
  
  /**
   * The override wins over the protobuf value whenever it is non-null.
   */
  public DelimitedFile.EntityCreation getEntityCreation() {
    if (_creationOverride != null) {
      return _creationOverride;
    }
    return _cb.getEntityCreation();
  }

  /**
   * Only ACCUMULATE and TOTAL create entities; NONE and any other mode do not.
   */
  public boolean createsEntity () {
    return getEntityCreation() == DelimitedFile.EntityCreation.ACCUMULATE
      || getEntityCreation() == DelimitedFile.EntityCreation.TOTAL;
  }
  
  public void setEntityCreationOverride(DelimitedFile.EntityCreation creationOverride) {
    _creationOverride = creationOverride;
  }
  
  public List<String> getHeaderList() {
    return _cb.getHeaderList();
  }
  
  /**
   * A header counts as optional only if the file definition has that column and does not mark it
   * required; headers missing from the file are skipped.
   */
  public List<String> getOptionalHeaderList() {
    List<String> optionalHeaderList = Lists.newArrayList();
    for (String header : _cb.getHeaderList()) {
      if ( _fd.hasColumn(header) && ( !_fd.getProtoColumn(header).getRequired() ) ){
        optionalHeaderList.add(header);
      }
    }
    return optionalHeaderList; 
  }

  /**
   * Headers are joined with ';', e.g. ["a", "b"] gives "a;b".
   */
  public String getHeader() {
    return Joiner.on(';').join(_cb.getHeaderList()).toString();
  }
  
  /**
   * The header must exist in the file definition, because no hasColumn check is made here.
   */
  public DelimitedFile.Format getHeaderFormat(String header) {
    return _fd.getProtoColumn(header).getFormat();
  }
  
  /**
   * Maps the binding's i-th header name to its column in the file definition, then returns that
   * column's format.
   */
  public DelimitedFile.Format getHeaderFormat(int i) {
    return _fd.getProtoColumn(_cb.getHeader(i)).getFormat();
  }
  
  public int getHeaderCount() {
    return _cb.getHeaderCount();
  }
  
  public boolean hasHeader(String str) {
    return _cb.getHeaderList().contains(str);
  }
  
  public String getHeader(int index) {
    return _cb.getHeader(index);
  }

  public String toString() {
    return _cb.toString();
  }

  public boolean hasImportFunction() {
    return _cb.hasImportFunction();
  }

  public String getImportFunction() {
    return _cb.getImportFunction();
  }
  
  public boolean hasImportFunctionInverse() {
    return _cb.hasImportFunctionInverse();
  }

  public String getImportFunctionInverse() {
    return _cb.getImportFunctionInverse();
  }
  
  public boolean hasExportFunction() {
    return _cb.hasExportFunction();
  }

  public String getExportFunction() {
    return _cb.getExportFunction();
  }
  
  public boolean hasExportFunctionInverse() {
    return _cb.hasExportFunctionInverse();
  }

  public String getExportFunctionInverse() {
    return _cb.getExportFunctionInverse();
  }

  public FileDefinition getFileDefinition() {
    return _fd;
  }

  /**
   * Same test as getOptionalHeaderList, but it stops at the first match.
   */
  public boolean hasOptionalColumn() {
    for( String header : _cb.getHeaderList()) {
      if ( _fd.hasColumn(header) && ( !_fd.getProtoColumn(header).getRequired() ) ) {
        return true;
      }
    }
    return false; 
  }

  /**
   * @return a flag indicating if this column binding uses input or output
   *         converters.
   */
  public final boolean usesDerivedOnly() {
    return hasImportFunction()
        || hasImportFunctionInverse()
        || hasExportFunction()
        || hasExportFunctionInverse();
  }
}
