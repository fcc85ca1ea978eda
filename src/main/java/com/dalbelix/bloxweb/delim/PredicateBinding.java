package com.dalbelix.bloxweb.delim;

import com.dalbelix.bloxweb.delim.logic.TDXBindingException;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.net.HttpMethod;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PredicateBinding {
  private final FileDefinition _fd;
  private final PredicateSignature _sig;
  private final DelimitedFile.PredicateBinding _pb;
  private final ColumnBinding[] _columnBindings;
  private final boolean _required;

  private boolean _maintainEntity = false;
  private boolean _hasEntitiesMaintainedByOthers = false;

  /**
   * Each column binding is resolved against the type of the matching predicate argument.
   */
  public PredicateBinding(
      Environment env,
      FileDefinition fd,
      DelimitedFile.FileBinding fb,
      DelimitedFile.PredicateBinding pb)
  throws DelimBindingException {
    try{
      _sig = env.get(pb.getPredicateName());
    }catch(Exception e){
      throw new DelimBindingException("Error looking up predicate '" +
          pb.getPredicateName() + "'.");
    }
    _fd = fd;
    _pb = pb;
    // There must be exactly one column binding per predicate argument.
    if(_sig.getArity() != _pb.getColumnCount()){
      throw new DelimBindingException("Predicate binding must have the " +
          "same arity as the predicate it is bound to: " +
          _pb.getPredicateName());
    }

    _columnBindings = new ColumnBinding[_pb.getColumnCount()];
    for(int i = 0; i < _pb.getColumnCount(); i++){
      DelimitedFile.ColumnBinding cb = _pb.getColumn(i);
      PredicateSignature sig = env.get(_sig.getArgument(i));
      _columnBindings[i] = new ColumnBinding(sig, fd, cb);
    }

    // This must run last, because it reads _columnBindings.
    _required = computeRequired(fb);
  }

  public void validate(HttpMethod method) {
    // Export transformation functions are currently not supported for
    // optional columns.
    if(method == HttpMethod.GET && isExported() && hasOptionalColumn()){
      for (ColumnBinding cb : _columnBindings) {
        if (cb.hasOptionalColumn() && 
            (cb.hasExportFunction() || cb.hasExportFunctionInverse())) {
          throw TDXBindingException.of(
              "Transformation functions currently cannot be applied"
              + " to optional columns.",
              this
              ).column(cb);
        }
      }
    }

    // noRetractionOnPost can only be true if hasOptionalColumns
    // is true.
    if (!hasOptionalColumn() && noRetractionOnPost())
        throw TDXBindingException.of(
          "no_retraction_on_post can only be set on predicate bindings that"
          + " have optional columns.",
          this
          );

  }

  public boolean noRetractionOnPost() {
    return _pb.hasNoRetractionOnPost() &&
      _pb.getNoRetractionOnPost();
  }

  /**
   * The value is the last argument of a functional predicate.
   */
  public boolean bindsHeaderToFunctionValue(String header){
    if(!_sig.hasValue())
      return false;

    ColumnBinding cb =
      _sig.hasValue() ? getColumnBinding(_sig.getArity() - 1) : null;

    return cb.hasHeader(header);
  }

  // If there are no optional columns in the predicate binding, then this
  // is required.  If there are optional columns, there may be key columns
  // that are _not_ optional, and that are bound in the predicate binding.
  // If any of those key columns _only_ appear in this predicate binding, 
  // then this predicate binding still needs to be required.  If a key 
  // column appears elsewhere in the predicate bindings, then this binding
  // becomes unnecessary and it gets marked as not required.
  private final boolean computeRequired(
    DelimitedFile.FileBinding fb
  ) {
    if (!hasOptionalColumn())
      return true;

    // Go through all of our own key columns and compute whether we're
    // required.
    int keyCount = _sig.hasValue() ?
      _columnBindings.length - 1 : _columnBindings.length;
    for (int i = 0; i < keyCount; i++) {
      ColumnBinding cb = _columnBindings[i];

      for (String header : cb.getHeaderList()) {
        if (onlyBinder(fb, header)) {
          return true;
        }
      }
    }

    return false;
  }

  private final boolean onlyBinder(
    DelimitedFile.FileBinding fb, 
    String header
  ) {
    for (DelimitedFile.PredicateBinding pb : fb.getPredicateList()) {
      // Skip ourselves.
      if (pb == _pb)
        continue;
      // Check all other PredicateBindings to see if _they_ bind to this
      // header.  If any of them do, then this binding is not the only binder.
      for (DelimitedFile.ColumnBinding otherCb : pb.getColumnList()) {
        if (otherCb.getHeaderList().contains(header)) {
          return false;
        }
      }
    }

    return true;
  }

  public int getColumnCount() {
    return _columnBindings.length;
  }

  public ColumnBinding getColumnBinding(int i) {
    return _columnBindings[i];
  }

  public String getPredicateName(){
    return _pb.getPredicateName();
  }

  public PredicateSignature getSignature(){
    return _sig;
  }

  public boolean isExported(){
    // An unset flag counts as true.
    return !_pb.hasExport() || _pb.getExport();
  }

  public boolean isImported(){
    return !_pb.hasImport() || _pb.getImport();
  }

  public boolean isFilter() {
    throw new UnsupportedOperationException("Filters are now supported as"
        + " attributes of the predicate binding.");
  }

  /**
   * For each argument whose type is in aggregatedEntities, an ACCUMULATE, RETRACT or TOTAL column
   * takes over that entity with the aggregated policy. Any other policy means another binding
   * maintains it.
   */
  public void setMaintainEntity(
      Map<String,DelimitedFile.EntityCreation> aggregatedEntities) {
    for(int i = 0; i < _sig.getArity(); i++){
      if(aggregatedEntities.containsKey(_sig.getArgument(i))){
        DelimitedFile.EntityCreation ec = getColumnBinding(i).getEntityCreation();

        if( ec == DelimitedFile.EntityCreation.ACCUMULATE
            || ec == DelimitedFile.EntityCreation.RETRACT 
            || ec == DelimitedFile.EntityCreation.TOTAL){

          _maintainEntity = true;
          getColumnBinding(i)
            .setEntityCreationOverride(
                aggregatedEntities.get(_sig.getArgument(i)));
        }else{
          _hasEntitiesMaintainedByOthers = true;
        }
      }
    }
  }

  public boolean getMaintainEntity(){
    return _maintainEntity;
  }

  public void setMaintainEntity(boolean v){
    _maintainEntity = v;
  }

  public boolean hasEntitiesMaintainedByOthers(){
    return _hasEntitiesMaintainedByOthers;
  }

  /**
   * A binding that maintains an entity is always incremental. PUT is incremental unless the
   * predicate is a pulse predicate.
   */
  public boolean isIncremental(HttpMethod method){
    if(_maintainEntity)
      return true;

    if(method == HttpMethod.PUT && !_sig.isPulsePredicate())
      return true;

    return false;
  }

  public boolean hasOptionalColumn(){
    for(ColumnBinding cb : _columnBindings){
      if(cb.hasOptionalColumn())
        return true;
    }
    return false;
  }

  public Set<String> getOptionalColumns() {
    Set<String> optionalColSet = new HashSet<String>();
    for(ColumnBinding cb : _columnBindings){
      for (String h : cb.getHeaderList()) {
        // Headers are looked up in the file definition. TDX_OFFSET always counts as optional here.
        if(!_fd.getProtoColumn(h).getRequired()){
          optionalColSet.add(h);
        }
      }
    }

    return optionalColSet;
  }

  public Set<String> getKeyColumns(){
    Set<String> columns = new HashSet<String>();
    // For a functional predicate the last column binding is the value, so it is excluded from the
    // key columns.
    int arity = _sig.hasValue() ? 
      _columnBindings.length - 1 : _columnBindings.length;
    for(int i = 0; i < arity; i++)
      columns.addAll(_columnBindings[i].getHeaderList());
    return columns;
  }

  public Set<String> getColumns(){
    Set<String> columns = new HashSet<String>();
    for(ColumnBinding cb : _columnBindings){
      for(String header : cb.getHeaderList()){
        columns.add(header);
      }
    }

    return columns;
  }

  public List<DelimitedFile.Filter> getFilters() {
    return _pb.getFilterList();
  }

  public boolean hasFilter() {
    return _pb.getFilterCount() > 0;
  }

  public boolean usesDerivedOnly(){
    for(ColumnBinding cb : _columnBindings){
      if(cb.usesDerivedOnly())
        return true;
    }

    return false;
  }

  /**
   * Whether the bound predicate is an IDB predicate.
   */
  public final boolean bindsIDB(){
    return _sig.isIDB();
  }

  public FileDefinition getFile(){
    return _fd;
  }

  public boolean isRequired(){
    return _required;
  }
}
