/*
 * Generates the text of a Datalog program that synchronizes predicate instances and entities
 * between a workbook's SOURCE side and its TAG side for a commit or refresh request. The
 * constructor wraps each requested predicate signature and each named entity in a SyncedPredicate.
 * generate() then gathers retraction and update rules for each synced value predicate, entity
 * creation and retraction rules chosen by policy, entity map declarations, a group pulse insert
 * and the materialized filter definitions. The two filter-name sets are shared state filled as a
 * side effect of building filter atoms, so their definitions must be produced after every other
 * rule. generate() also sets sourceVarPostfix, which generateEntityMaps reads.
 */
package com.dalbelix.bloxweb.workbooks.logic;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hasher;
import com.google.common.hash.Hashing;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.bloxweb.workbooks.ACommitRefreshRequest;
import com.dalbelix.bloxweb.workbooks.ExecutionContext;
import com.dalbelix.bloxweb.workbooks.Workbooks;
import com.dalbelix.common.protocol.CommonProto;
import com.dalbelix.generator.simple.DatalogBuilder;
import com.dalbelix.generator.simple.DatalogEnv;
import com.dalbelix.generator.simple.ast.BinaryOp;
import com.dalbelix.generator.simple.ast.Clause;
import com.dalbelix.generator.simple.ast.ClauseList;
import com.dalbelix.generator.simple.ast.ConList;
import com.dalbelix.generator.simple.ast.DisList;
import com.dalbelix.generator.simple.ast.Expr;

import java.util.List;
import java.util.Set;

/**
 * Merge implementation whose single entry point, generate(targetSource), returns the whole rule
 * program as one string.
 */
public class DeltaCommitRuleGen implements MergeMethodImplementation
{

  /**
   * Used both as the "@" version suffix on predicate names (for example "pred@SOURCE") and as a
   * variable postfix (for example "x0_SOURCE"), so rules built in different methods agree on
   * names.
   */
  public static String SOURCE = "SOURCE";
  public static String TAG = "TAG";

  public static HashFunction hashing = Hashing.md5();

  private final ACommitRefreshRequest request;
  private final Environment env;
  private final FilterLogicGenerator filterGenerator;
  /**
   * Set by each generate() call, to "wb" for a commit to source and "mst" otherwise. It is null
   * before the first call, and only generateEntityMaps reads it, to build the variable name x_wb
   * or x_mst.
   */
  private String sourceVarPostfix;

  /**
   * When true, predicates whose derivation type is NOT_DERIVED are left out of synchronization.
   */
  private boolean skipNotDerived;

  /**
   * All the predicates for which instances must be compared and synchronized
   * between the workbook source and the tag workspace.
   */
  private List<SyncedPredicate> predicates = Lists.newArrayList();
  /**
   * One SyncedPredicate per entity name in the request, resolved through env. These get map and
   * maintenance rules rather than value sync rules.
   */
  private List<SyncedPredicate> entities = Lists.newArrayList();

  /**
   * Filter names collected while rules are built. Because these are sets, a filter referenced by
   * several rules is defined only once per side.
   */
  private final Set<String> sourceMaterializedFilters = Sets.newHashSet();
  private final Set<String> tagMaterializedFilters = Sets.newHashSet();

  public DeltaCommitRuleGen(
    ExecutionContext ctx,
    ACommitRefreshRequest request,
    Environment env,
    FilterLogicGenerator filterGenerator)
  {
    this.request = request;
    this.env = env;
    this.filterGenerator = filterGenerator;

    // retrieve skip not derived flag
    Workbooks.Workbook wb = ctx.workbook;
    // The workbook field is optional, so the flag counts as set only when it is present and true.
    this.skipNotDerived = wb.hasSkipNotDerived()
                          && wb.getSkipNotDerived();

    // populate predicates
    for (PredicateSignature predSig : request.getPredicateSigs()) {
      predicates.add(new SyncedPredicate(predSig));
    }

    // populate entities
    for (String entName : request.getEntities()) {
      // The entity's signature is looked up by name in the environment, because the request
      // carries only entity names.
      entities.add(new SyncedPredicate(this.env.get(entName)));

    }
  }

  @Override
  public String generate(boolean targetSource)
  {
    // The filter sets are not cleared here, so a later call also emits definitions for filters
    // collected by earlier calls.
    this.sourceVarPostfix = targetSource ? "wb" : "mst";

    ClauseList l = new ClauseList();

    // create the value predicate synchronization rules
    for (SyncedPredicate sc : predicates) {
      // skip predicates that don't need to be synced
      if (sc.shouldSkip() || sc.sig.isEntity()) {
        continue;
      }

      // Each predicate adds its retraction rule followed by its update rules. Either part may be a
      // noop, for example no retraction when the predicate has a default value.
      l = l.append(DatalogBuilder.list(
          sc.generateRetractionRule(),
          sc.generateUpdateRules()));
    }

    // create entity maintenance rules
    ClauseList maintenance = generateEntityMaintenanceRules();

    // create entity mappings and insert them into the program
    ClauseList maps = generateEntityMaps();

    // Inserts the request name into the commit group when targeting source, or into the refresh
    // group otherwise.
    Clause pulse = generateCommitRefreshPulseRule(targetSource);

    // This must run after the predicate loop and the maintenance rules, because building their
    // filter atoms is what fills the two filter-name sets.
    ClauseList matDefs = getMaterializedFiltersDefinitions();

    DatalogEnv datalogEnv =
        new DatalogEnv(l.append(DatalogBuilder.
            list(maintenance, maps, DatalogBuilder.list(pulse), matDefs))
                    .unique());

    return datalogEnv.toString();

  }

  /**
   * Chooses per entity from its commit/refresh policy. With no policy, both creation and
   * retraction rules are emitted. With a policy, creation is emitted only when addNewEntities is
   * present and true, and retraction only when deleteRemovedEntities is present and true. Example:
   * a policy that sets only addNewEntities=true yields a creation rule and then hits the continue,
   * so no retraction rule.
   */
  private ClauseList generateEntityMaintenanceRules()
  {
    List<Clause> l = Lists.newArrayList();

    // create the entity creation and retraction rules as applicable and
    // insert them into the program
    for (SyncedPredicate ec : entities) {
      Workbooks.CommitRefreshPolicy policy =
        this.request.getPredicatePolicy(ec.sig.getQualifiedName());

      if (policy == null ||
          (policy.hasAddNewEntities() && policy.getAddNewEntities())) {
        l.add(ec.generateEntityCreationRule());
      }
      // An absent or false deleteRemovedEntities flag on an existing policy suppresses the
      // retraction rule.
      if (policy != null &&
          (!policy.hasDeleteRemovedEntities() ||
          !policy.getDeleteRemovedEntities())) {
        continue;
      }

      l.add(ec.generateEntityRetractionRule());
    }

    return DatalogBuilder.list(l);
  }

  /**
   * For each entity, builds three functional map predicates from a side-specific instance to the
   * current instance: source, tag, and new-source. Each is declared as a constraint over two
   * instances of the entity and marked as a pulse predicate. The source and tag maps are populated
   * by joining the current refmode with the versioned refmode on the same id. The new-source map
   * keeps only those source-map pairs whose id has no tag refmode entry, meaning the entity is new
   * in source.
   */
  private ClauseList generateEntityMaps()
  {
    // turn off compiler errors and warnings about foreign head variables
    ClauseList maps = DatalogBuilder.list(
        DatalogBuilder.pragma("lang:compiler:error:FOREIGN_HEAD_VAR",
                              null, "false"),
        DatalogBuilder.pragma("lang:compiler:warning:FOREIGN_HEAD_VAR",
                              null, "false"));

    // create all of the map entities
    for (SyncedPredicate ec : entities) {
      PredicateSignature sig= ec.sig;

      String entity = sig.getQualifiedName();
      String entityRefMode = sig.getRefModeName();

      // For entity "a:b:Item" these give "_entity_map_a_b_Item_SOURCE", "_entity_map_a_b_Item_TAG"
      // and "_new_entity_map_a_b_Item_SOURCE".
      String sourceMapName = getSourceEntityMapName(entity);
      String tagMapName = getTagEntityMapName(entity);
      String newSourceMapName = getNewSourceEntityMapName(entity);

      // Gives "x_wb" or "x_mst", depending on the direction chosen in generate().
      String updatedSourceVar = "x_" + this.sourceVarPostfix;

      // create the entity map declarations
      maps = maps.append(DatalogBuilder.list(
          DatalogBuilder.comment("entity maps for '" + entity + "'"),
          DatalogBuilder.
            constraint(DatalogBuilder.funAssign(
                sourceMapName,
                new String[]{updatedSourceVar, "x"})).
            implies(DatalogBuilder.conList(
              DatalogBuilder.atom(entity, new String[]{updatedSourceVar}),
              DatalogBuilder.atom(entity, new String[]{"x"}))),
          DatalogBuilder.pulsePredicate(sourceMapName),
          DatalogBuilder.
            constraint(DatalogBuilder.funAssign(
                tagMapName,
                new String[]{"x_tag", "x"})).
            implies(DatalogBuilder.conList(
              DatalogBuilder.atom(entity, new String[]{"x_tag"}),
              DatalogBuilder.atom(entity, new String[]{"x"}))),
          DatalogBuilder.pulsePredicate(tagMapName),
          DatalogBuilder.
            constraint(DatalogBuilder.funAssign(
                newSourceMapName,
                new String[]{updatedSourceVar, "x"})).
            implies(DatalogBuilder.conList(
              DatalogBuilder.atom(entity, new String[]{updatedSourceVar}),
              DatalogBuilder.atom(entity, new String[]{"x"}))),
          DatalogBuilder.pulsePredicate(newSourceMapName),
          DatalogBuilder.
            rule(DatalogBuilder.conList(
                DatalogBuilder.funAssign(
                    sourceMapName,
                    new String[]{updatedSourceVar, "x"})),
                 DatalogBuilder.conList(
                   DatalogBuilder.funAssign(
                       entityRefMode, new String[]{"x", "id"}),
                   DatalogBuilder.funAssign(
                       versioned(entityRefMode, SOURCE),
                       new String[]{updatedSourceVar, "id"}))),
          DatalogBuilder.
            rule(DatalogBuilder.conList(
                DatalogBuilder.funAssign(
                    getTagEntityMapName(entity),
                    new String[]{"x_tag", "x"})),
                DatalogBuilder.conList(
                DatalogBuilder.funAssign(
                    entityRefMode, new String[]{"x", "id"}),
                DatalogBuilder.funAssign(
                    versioned(entityRefMode, TAG),
                    new String[]{"x_tag", "id"}))),
          DatalogBuilder.
            rule(DatalogBuilder.conList(
                DatalogBuilder.funAssign(
                    newSourceMapName,
                    new String[]{updatedSourceVar, "x"})),
                 DatalogBuilder.conList(
                   DatalogBuilder.funAssign(
                       sourceMapName,
                       new String[]{updatedSourceVar, "x"}),
                    // make sure that new source exists
                    DatalogBuilder.funAssign(
                        entityRefMode, new String[]{"x", "id"}),
                    // make sure entity does not exist in tag world
                    DatalogBuilder.
                      not(
                        DatalogBuilder.funAssign(
                            versioned(entityRefMode, TAG),
                            new String[]{"_", "id"}))))));
    }

    return maps;
  }

  /**
   * Builds a body-less rule that inserts the request name into
   * lb:web:workbooks:interface:commit_group or refresh_group.
   */
  private Clause generateCommitRefreshPulseRule(boolean targetSource) {
    String prefix = "lb:web:workbooks:interface:";
    String suffix = targetSource ? "commit" : "refresh";

    String typeName = prefix + suffix + "_group";
    // The name is wrapped in double quotes so that it appears as a string literal in the atom.
    String name = "\"" + this.request._req.getName() + "\"";

    return DatalogBuilder.rule(
        DatalogBuilder.insert(
          DatalogBuilder.atom(typeName, new String[] {name})));
  }

  /**
   * Source filters are defined with SOURCE arguments and tag filters with TAG, so a filter used on
   * both sides gets two definitions. Every name here was registered by
   * generateMaterializedFilterAtom.
   */
  private ClauseList getMaterializedFiltersDefinitions() {
    List<Clause> l = Lists.newArrayList();

    // get source filter definitions
    for (String name : this.sourceMaterializedFilters) {
      l.add(filterGenerator.getFilterSignatureByName(name)
              .materializedFilterDefinition(SOURCE, SOURCE));
    }

    // get tag filter definitions
    for (String name : this.tagMaterializedFilters) {
      l.add(filterGenerator.getFilterSignatureByName(name)
              .materializedFilterDefinition(TAG, TAG));
    }

    return DatalogBuilder.list(l);
  }

  /**
   * Helper class for generating the synchronization rules, the entity maps
   * and the entity creation/retraction rules.
   */
  class SyncedPredicate
  {

    /**
     * Signature of the predicate or entity that this helper builds rules for.
     */
    final PredicateSignature sig;
    final String keyOrderPragmaName;

    SyncedPredicate(PredicateSignature sig)
    {
      this.sig = sig;
      this.keyOrderPragmaName = computeKeyOrderPragmaName();
    }

    /**
     * Builds the name from the default-value flag, the simple name of each key type and an MD5
     * digest of their qualified names. The digest separates key types that share a simple name but
     * lie in different namespaces. Example: keys of type a:Sku and b:Store with no default value
     * give "_pragma_force_key_ordering_false_Sku_Store_" followed by the hex digest.
     */
    String computeKeyOrderPragmaName()
    {
      Hasher h = hashing.newHasher();
      StringBuilder s = new StringBuilder(
        "_pragma_force_key_ordering_" + hasDefaultValue());

      for (int i = 0; i < sig.getKeyArity(); i++) {
        PredicateSignature keyTypeSig = env.get(sig.getKeyArgument(i));
        s.append('_').append(keyTypeSig.getSimpleName());
        h.putString(keyTypeSig.getQualifiedName(), Charsets.UTF_8);
      }
      s.append('_').append(h.hash().toString());

      return s.toString();
    }

    boolean hasDefaultValue()
    {
      // A default value counts only for predicates that have a value column.
      return sig.getValueArity() > 0 && sig.hasDefaultValue();
    }

    boolean isFiltered()
    {
      return getFilterName() != null;
    }

    String getFilterName()
    {
      return filterGenerator.getFilter(sig.getQualifiedName());
    }

    /**
     * Skips entities, IDB predicates, NOT_DERIVED predicates when skipNotDerived is set, and the
     * workbook importing predicate.
     */
    boolean shouldSkip()
    {
      return sig.isEntity() ||
             sig.isIDB() ||
             (skipNotDerived &&
              sig.getDerivationType().equals("NOT_DERIVED")) ||
             sig.getQualifiedName().equals("lb:web:workbooks:interface:importing");
    }

    Expr generateEqualsDefaultValue(String valueVar)
    {
      return DatalogBuilder.
        op(DatalogBuilder.var(valueVar),
           BinaryOp.Operator.EQ,
           generateDefaultValueLiteral());
    }

    Expr generateNotEqualsDefaultValue(String valueVar)
    {
      return DatalogBuilder.
        op(DatalogBuilder.var(valueVar),
           BinaryOp.Operator.NE,
           generateDefaultValueLiteral());
    }

    /**
     * String constants go through stringLiteral so they are emitted quoted, while other kinds are
     * emitted as raw literals.
     */
    Expr generateDefaultValueLiteral()
    {
      CommonProto.Constant populationConst = sig.getDefaultValueConstant();
      if (populationConst.getKind() == CommonProto.Constant.Kind.STRING) {
        return DatalogBuilder.stringLiteral(sig.getDefaultValue());
      }
      return DatalogBuilder.literal(sig.getDefaultValue());
    }

    /**
     * Arguments come in groups per key: x{i}_SOURCE, x{i}_TAG and, with a default value, x{i}.
     * This matches the order of the variables in generateKeyOrderPragmaDeclaration. Example: two
     * keys with no default give (x0_SOURCE, x0_TAG, x1_SOURCE, x1_TAG).
     */
    Expr generateKeyOrderPragmaAtom()
    {
      if (sig.getKeyArity() > 0) {
        List<Expr> args = Lists.newArrayList();
        for (int i = 0; i < sig.getKeyArity(); i++) {
          args.add(DatalogBuilder.var("x" + i + "_" + SOURCE));
          args.add(DatalogBuilder.var("x" + i + "_" + TAG));
          if (hasDefaultValue()) {
            args.add(DatalogBuilder.var("x" + i));
          }
        }
        return DatalogBuilder.atom(keyOrderPragmaName, args);
      }
      return DatalogBuilder.noop();
    }

    /**
     * Registers the filter name as a side effect, so that getMaterializedFiltersDefinitions later
     * emits its definition. Any postfix other than SOURCE is counted as the tag side.
     */
    Expr generateMaterializedFilterAtom(String varPostfix)
    {
      if (!isFiltered()) {
        return DatalogBuilder.noop();
      }

      String filterName = getFilterName();

      if (SOURCE.equals(varPostfix)) {
        sourceMaterializedFilters.add(filterName);
      } else {
        tagMaterializedFilters.add(filterName);
      }

      return filterGenerator.getFilterSignatureByName(filterName)
               .materializedFilterAtom(varPostfix, varPostfix);
    }

    Expr getAssign(String var, String value)
    {
      return getAssign(var, value, null, true);
    }

    Expr getAssign(String var, String value, String postfix)
    {
      return getAssign(var, value, postfix, true);
    }

    /**
     * Builds "name[keys] = value". Example with var "x", value "v" and two keys: a null postfix
     * gives pred[x0,x1]=v; "prev" gives pred@prev[x0,x1]=v; SOURCE gives
     * pred@SOURCE[x0_SOURCE,x1_SOURCE]=v_SOURCE. The value is never suffixed when it is "_" or
     * when subIndex is false.
     */
    Expr getAssign(String var, String value, String postfix, boolean subIndex)
    {
      List<String> keyVars = Lists.newArrayList();
      for (int i = 0; i < sig.getKeyArity(); i++) {
        if (postfix == null || postfix.equals("prev")) {
          keyVars.add(var + i);
        } else {
          keyVars.add(var + i + "_" + postfix);
        }
      }
      String name = sig.getQualifiedName();

      if (postfix != null) {
        name += "@" + postfix;
        if (!postfix.equals("prev") && !value.equals("_") && subIndex) {
         value += "_" + postfix;
        }
      }

      return DatalogBuilder.funAssignWithVal(
        name, keyVars.toArray(new String[keyVars.size()]), value);
    }

    ConList getConversionAtoms(String postfix)
    {
      return getConversionAtoms(postfix, true);
    }

    ConList getConversionAtomsKeysOnly(String postfix)
    {
      return getConversionAtoms(postfix, false);
    }

    /**
     * Ties side-specific variables to current ones. Each key goes through its entity map, and the
     * value goes through a map only when its type is one of the request's entities. Otherwise the
     * value is unified as v = v_postfix.
     */
    ConList getConversionAtoms(String postfix, boolean includeValue)
    {
      List<Expr> conversionAtoms = Lists.newArrayList();

      // we convert all the key variables to their corresponding variables in
      // the side specified by the method. see getKeyConversionAtom.
      for (int i = 0; i < sig.getKeyArity(); i++) {
        conversionAtoms.add(getKeyConversionAtom(postfix, i));
      }

      // finally, if the predicate has an entity value and a value mapping is
      // requested, we add that. Otherwise we add a simple unify between the
      // non-entity values.
      if (includeValue) {
        if (sig.hasValue() &&
            request.getEntities().contains(sig.getValueArgument(0))) {
          conversionAtoms.add(getValueConversionAtom(postfix));
        } else {
          conversionAtoms.add(DatalogBuilder.
              op(DatalogBuilder.var("v"), BinaryOp.Operator.EQ,
                 DatalogBuilder.var("v_" + postfix)));
        }
      }

      return DatalogBuilder.conList(conversionAtoms);
    }

    /**
     * Yields _entity_map_<valueType>_<postfix>[v_postfix] = v, mapping the side's value entity to
     * the current entity.
     */
    Expr getValueConversionAtom(String varPostfix)
    {
      return DatalogBuilder.
          funAssign(getEntityMapName(sig.getValueArgument(0), varPostfix),
               new String[]  {"v_" + varPostfix, "v"});
    }

    /**
     * Yields _entity_map_<keyType>_<postfix>[x{i}_postfix] = x{i}.
     */
    Expr getKeyConversionAtom(String varPostfix, int i)
    {
      return DatalogBuilder.
          funAssign(getEntityMapName(sig.getArgument(i), varPostfix),
              new String[] {"x" + i + "_" + varPostfix, "x" + i});
    }

    Clause generateKeyOrderPragmaDeclaration()
    {
      if (sig.getKeyArity() > 0) {
        List<Expr> keyVars = Lists.newArrayList();
        List<Expr> keyAtoms = Lists.newArrayList();

        for (int i = 0; i < sig.getKeyArity(); i++) {
          PredicateSignature keySig = env.get(sig.getKeyArgument(i));
          String keyTypeName = keySig.getQualifiedName();
          String keySimpleName = keySig.getSimpleName().toLowerCase();

          keyVars.add(DatalogBuilder.var(keySimpleName + "_" + i + "_src"));
          keyVars.add(DatalogBuilder.var(keySimpleName + "_" + i + "_tag"));
          if (hasDefaultValue()) {
            keyVars.add(DatalogBuilder.var(keySimpleName + "_" + i));
          }

          keyAtoms.add(
              DatalogBuilder.atom(keyTypeName,
                                  DatalogBuilder.var(keySimpleName + "_" + i + "_src")));
          keyAtoms.add(DatalogBuilder.atom(keyTypeName, DatalogBuilder.
                                           var(keySimpleName + "_" + i + "_tag")));
          if (hasDefaultValue()) {
            keyAtoms.add(DatalogBuilder.atom(keyTypeName, DatalogBuilder.
                                             var(keySimpleName + "_" + i)));
          }
        }

        return DatalogBuilder.constraint(
          DatalogBuilder.atom(keyOrderPragmaName, keyVars)).implies(
          DatalogBuilder.conList(keyAtoms));
      }

      return DatalogBuilder.noop();
    }

    /**
     * Any one key, or an entity-typed value, that maps through the new-source map satisfies the
     * disjunction. So the rule fires when at least one referenced entity exists in source but not
     * in tag.
     */
    DisList generateNewEntityMapDisjunction()
    {
      List<Expr> atoms = Lists.newArrayList();
      for (int i = 0; i < sig.getKeyArity(); i++) {
        atoms.add(getNewEntitiesConversionAtom("x", i));
      }
      if (sig.hasValue() && request.getEntities().contains(
            sig.getValueArgument(0))) {
        // The value variable is not indexed, so it matches v_SOURCE and v used in the rest of
        // the rule.
        atoms.add(DatalogBuilder.
          funAssign(getNewSourceEntityMapName(sig.getValueArgument(0)),
                 new String[] {"v_" + DeltaCommitRuleGen.SOURCE, "v"}));
      }
      return new DisList(atoms);
    }

    Expr getNewEntitiesConversionAtom(String var, int i)
    {
      return DatalogBuilder.
        funAssign(getNewSourceEntityMapName(sig.getArgument(i)),
               new String[] {var + i + "_" + DeltaCommitRuleGen.SOURCE, var + i});
    }

    /**
     * The first rule upserts the source value when the tag lacks the same key/value on the mapped
     * keys. With a default value, subIndex is false, so the source and tag atoms share the plain
     * "v" variable. The second rule covers positions that involve newly created entities and
     * excludes values equal to the default.
     */
    ClauseList generateUpdateRules()
    {
      // the key order pragma predicate is declared over the key types and
      // used in the body of the first update rule.
      return DatalogBuilder.list(
          generateKeyOrderPragmaDeclaration(),
          // add the source value if we have one, it is not in tag, and all
          // the entity keys were created successfully
          DatalogBuilder.
            rule(
              DatalogBuilder.conList(
                DatalogBuilder.upsert(getAssign("x", "v"))),
              DatalogBuilder.conList(
                generateKeyOrderPragmaAtom(),
                getAssign("x", "v", SOURCE, !hasDefaultValue()),
                DatalogBuilder.
                  not(getAssign("x", "v", TAG, !hasDefaultValue())),
                getConversionAtoms(SOURCE),
                getConversionAtoms(TAG),
                // materialized filter
                DatalogBuilder.conList(
                  generateMaterializedFilterAtom(SOURCE)))),
          // add the source value if we have one and that source value is a new
          // entity in source if the predicate's value is not a default value
          needsUpdateRuleForNewPositions() ?
            DatalogBuilder.
            rule(
              DatalogBuilder.conList(
                DatalogBuilder.upsert(getAssign("x", "v"))),
              DatalogBuilder.conList(
                getAssign("x", "v", SOURCE),
                getConversionAtoms(SOURCE),
                generateNewEntityMapDisjunction(),
                (hasDefaultValue() ?
                 generateNotEqualsDefaultValue("v") :
                 DatalogBuilder.noop()))) :
            DatalogBuilder.noop());
    }

    /**
     * Parsed as keyArity > 0 || (valueArity > 0 && value type is an entity). Without keys or an
     * entity value, there is no new entity that could create a new position.
     */
    boolean needsUpdateRuleForNewPositions()
    {
      return (sig.getKeyArity() > 0) ||
              sig.getValueArity() > 0 &&
              env.get(sig.getValueArgument(0)).isEntity();
    }

    Clause generateRetractionRule()
    {
      // Predicates with a default value get no deletion rule.
      if (hasDefaultValue()) {
        return DatalogBuilder.noop();
      }

      // Deletes the current fact when it existed in prev and in tag but the source no longer has
      // one at the mapped keys. Only keys are converted, because the source side has no value to
      // map.
      return DatalogBuilder.
        rule(DatalogBuilder.conList(
                DatalogBuilder.delete(getAssign("x", "_"))),
             DatalogBuilder.conList(
               getAssign("x", "v", "prev"),
               getAssign("x", "v", TAG),
               // we removed it in the source world
               DatalogBuilder.not(getAssign("x", "_", SOURCE)),
               // make sure that keys are in sync. The value is not included
               // here.
               getConversionAtomsKeysOnly(SOURCE),
               getConversionAtomsKeysOnly(TAG),
               // materialized filter
               DatalogBuilder.conList(
                 generateMaterializedFilterAtom(SOURCE))));
    }

    /**
     * Inserts a fresh entity x0 with the source's refmode id and records the x0_SOURCE to x0 pair
     * in the source map. This happens when the id is in source and passes any source filter, and
     * either is absent from tag or, for filtered entities, is in tag but fails the tag filter.
     */
    Clause generateEntityCreationRule()
    {
      String refModeTag = versioned(sig.getRefModeName(), TAG);

      Expr tagEntityAtom = null;

      if (isFiltered()) {
        tagEntityAtom = DatalogBuilder.disList(
            DatalogBuilder.not(DatalogBuilder.
              funAssign(refModeTag, new String[] {"_", "x_id"})),
            DatalogBuilder.conList(
                DatalogBuilder.funAssign(refModeTag,
                               new String[] {"x0_" + TAG, "x_id"}),
                DatalogBuilder.not(generateMaterializedFilterAtom(TAG))));
      } else {
        tagEntityAtom = DatalogBuilder.
            not(DatalogBuilder.funAssign(refModeTag, new String[] {"_", "x_id"}));
      }

      return DatalogBuilder.rule(
          DatalogBuilder.conList(
            DatalogBuilder.insert(
              DatalogBuilder.atom(sig.getQualifiedName(), new String[]{"x0"})),
            DatalogBuilder.insert(
              DatalogBuilder.funAssign(
                sig.getRefModeName(),
                new String[]  {"x0", "x_id"})),
            DatalogBuilder.insert(
              DatalogBuilder.funAssign(
                getSourceEntityMapName(sig.getQualifiedName()),
                new String[] {"x0_" + SOURCE, "x0"}))),
          DatalogBuilder.conList(
            DatalogBuilder.
              funAssign(versioned(sig.getRefModeName(), SOURCE),
                        new String[] {"x0_" + SOURCE, "x_id"}),
            DatalogBuilder.conList(generateMaterializedFilterAtom(SOURCE)),
            tagEntityAtom));
    }

    /**
     * Deletes x0 when its id is in tag and prev but gone from source. For filtered entities, it
     * also deletes when the id is missing from source while passing the tag filter, or present in
     * source but failing the source filter.
     */
    Clause generateEntityRetractionRule()
    {
      String refModeTag = versioned(sig.getRefModeName(), TAG);
      String refModeSource = versioned(sig.getRefModeName(), SOURCE);
      String refModePrev = versioned(sig.getRefModeName(), "prev");

      Expr tagEntityAtom = null;

      if (isFiltered()) {
        tagEntityAtom = DatalogBuilder.disList(
            DatalogBuilder.
              conList(
                DatalogBuilder.
                  not(DatalogBuilder.funAssign(
                    refModeSource, new String[] {"_", "x_id"})),
                generateMaterializedFilterAtom(TAG)),
            DatalogBuilder.conList(
                DatalogBuilder.
                  funAssign(refModeSource, new String[] {"x0_SOURCE", "x_id"}),
                DatalogBuilder.not(generateMaterializedFilterAtom(SOURCE))));
      } else {
        tagEntityAtom = DatalogBuilder.
            conList(DatalogBuilder.not(
              DatalogBuilder.funAssign(refModeSource, new String[] {"_", "x_id"})));
      }

      return DatalogBuilder.
        rule(DatalogBuilder.conList(
                DatalogBuilder.delete(
                  DatalogBuilder.atom(sig.getQualifiedName(), new String[]{"x0"}))),
             DatalogBuilder.conList(
               DatalogBuilder.funAssign(refModeTag, new String[] {"x0_" + TAG, "x_id"}),
               DatalogBuilder.funAssign(refModePrev, new String[] {"x0", "x_id"}),
               tagEntityAtom));
    }

  }

  /**
   * Replaces every colon so a qualified name can be part of a predicate name, for example
   * "a:b:Item" becomes "a_b_Item".
   */
  static String simplify(String entity)
  {
    return entity.replaceAll(":", "_");
  }

  /**
   * For example, versioned("a:Item_id", TAG) gives "a:Item_id@TAG".
   */
  static String versioned(String str, String postfix)
  {
    return str + "@" + postfix;
  }

  static String getEntityMapName(String entity, String varPostfix)
  {
    return "_entity_map_" + simplify(entity) + "_" + varPostfix;
  }

  static String getNewSourceEntityMapName(String entity)
  {
    return "_new_entity_map_" + simplify(entity) + "_" + SOURCE;
  }

  static String getSourceEntityMapName(String entity)
  {
    return getEntityMapName(entity, SOURCE);
  }

  static String getTagEntityMapName(String entity)
  {
    return getEntityMapName(entity, TAG);
  }

}
