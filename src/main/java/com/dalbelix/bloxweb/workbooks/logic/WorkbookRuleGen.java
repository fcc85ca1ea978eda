/*
 * Builds the text of Datalog-style rules that copy predicate contents between two branches when a
 * workbook commits to its parent or refreshes from it. Each generate method resets per-call state,
 * sets the source stage, and wraps every requested predicate in a Sig that emits update and
 * retraction rules. Meanwhile markEntitiesForChanges records which entity types need maps,
 * insertions and retractions. Those records then become entity-map declarations, entity insertion
 * and retraction rules, and a closing commit or refresh group fact. Rules are assembled from small
 * Atom, Conjunction, Rule and Statement objects inside a Program, which prints every statement
 * followed by a blank line.
 */
package com.dalbelix.bloxweb.workbooks.logic;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.bloxweb.workbooks.ACommitRefreshRequest;
import com.dalbelix.bloxweb.workbooks.ExecutionContext;
import com.dalbelix.bloxweb.workbooks.Utils;
import com.dalbelix.bloxweb.workbooks.Workbooks;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.common.protocol.CommonProto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * clearState resets the branch and entity state at the start of each generate call. The filter
 * predicates and the IDB and not-derived flags are left untouched, so they carry over to later
 * calls on the same instance.
 */
public class WorkbookRuleGen
{
    protected static Logger _logger =
        SystemDLogger.getLogger("WorkbookRuleGenerator");

    /**
     * Stage name used as the source of commit rules, so source atoms print as "p@source[...]".
     */
    public static final String SOURCE_BRANCH_PARAMETER = "source";
    /**
     * Used as the refresh source when the parent workspace has no branch or its branch name is
     * empty.
     */
    public static final String DEFAULT_WS_BRANCH_NAME = "master";
    /**
     * Prefix of each entity map predicate name; getEntityMap appends the qualified entity name
     * with its colons turned into underscores.
     */
    public static final String ENTITY_MAP = "_entity_map";

    private static final char ENDL = '\n';
    private static final String INDENT = "   ";
    private static final String WB_ID_VAR = "id"; 

    private final ExecutionContext _ctx;
    private final boolean _logRules;
    private String _sourceBranch = null;
    private String _destBranch = null;
    /**
     * These two maps link each marked entity type to the filter predicate name found by getFilter,
     * or "" when there is none. Because they are keyed by signature, marking an entity twice keeps
     * one entry holding the last filter.
     */
    private Map<PredicateSignature, String> _entityInsertions =
        Maps.newHashMap();
    private Map<PredicateSignature, String> _entityRetractions =
        Maps.newHashMap();
    /**
     * Every entity type that needs an entity map: marked entities plus each entity-typed argument
     * of a non-entity predicate, so the maps referenced by convert() get declared.
     */
    private Set<PredicateSignature> _entities = 
        Sets.newHashSet();
    /**
     * Maps a predicate name to a spec array. Index 0 is a filter predicate name and index 1 is a
     * comma-separated list of argument selectors, parsed in getFilterAtoms.
     */
    private Map<String, String[]> _filterPreds =
        Maps.newHashMap();
    /**
     * By default IDB predicates are skipped and not-derived ones are kept; see Sig.shouldSkip.
     */
    private boolean _ignoreIdb = true;
    private boolean _skipNotDerived = false;
    private String _wbId = null;
    private final boolean _forceKeyOrdering;

    public WorkbookRuleGen(String wbId, ExecutionContext ctx)
    {
        // Both flags are read once here, so later changes to the context do not affect this
        // instance.
        _ctx = ctx;
        _logRules = ctx.ctx.isLogBranchRules();
        _wbId = wbId;
        _forceKeyOrdering = _ctx.ctx.isForceKeyOrdering(); 
    }

    // Treat a null filterPreds argument as the user wanted to
    // clear out the filter predicates for this branch
    public void setFilterPreds(Map<String, String[]> filterPreds)
    {
        // Clearing first makes this a replace rather than a merge; putAll copies the entries, so
        // later changes to the caller's map are not seen.
        _filterPreds.clear();
        if (null != filterPreds) {
            _filterPreds.putAll(filterPreds);
        }
    }

    public void setIgnoreIdb(boolean ignore)
    {
        _ignoreIdb = ignore;
    }

    public void setSkipNotDerived(boolean skip)
    {
        _skipNotDerived = skip;
    }

    /*
     * Generates the cross-branch commit rules.
     */
    public String generateBranchCommitRules(ACommitRefreshRequest req, String type, FilterLogicGenerator filterGen)
    {
        // The parent environment must be ready before Sig looks up signatures in _ctx.parentEnv.
        _ctx.ensureParentEnv();
        // clearState must run before _sourceBranch is assigned, because it resets that field to
        // null.
        clearState();
        // Commit reads from the stage named "source" and writes to the unstaged destination, since
        // _destBranch stays null.
        _sourceBranch = SOURCE_BRANCH_PARAMETER;

        Program program = new Program();
        for (String pred : req.getPredicates()) {
            // Sig's rule builders read the outer _sourceBranch and _destBranch, so it must be
            // created after those fields are set.
            Sig sig = new Sig(_ctx.parentEnv, pred);

            // Marking runs even for predicates skipped below, so an entity predicate, which
            // shouldSkip always skips, still gets its map, insertion and retraction rules.
            markEntitiesForChanges(req, sig, filterGen);

            if (!sig.shouldSkip(_ignoreIdb, _skipNotDerived))
            {
                program.add(sig.getCommitUpdateRules(filterGen, _filterPreds));
                // Commit passes a null filter generator to the retraction rule, so retractions get
                // no key filter atoms; filters only restrict the update rule.
                program.add(sig.getRetractionRule(_destBranch, 
                                                  "k", "v",
                                                  _sourceBranch, 
                                                  "k_src", "v_src",
                                                  null,
                                                  _filterPreds));
            }
        }
        
        // Declarations come after the loop because they iterate _entities, which
        // markEntitiesForChanges fills during the loop.
        program.add(getEntityMapDeclarations());

        // false makes getEntityInsertionRules ignore stored filters, so every new source entity is
        // copied on commit.
        program.add(getEntityInsertionRules(false));
        program.add(getEntityRetractionCommitRules());
        // Ends the program with an asserted commit_group fact for the request name.
        program.add(getCommitRefreshPulseRule(req, true));

        String rules = program.printProgram();
        // Logging prints the same text that is returned; Comment statements appear in it only when
        // this flag is on.
        if (_logRules) {
            _logger.info("Cross-Branch Commit Rules:\n" + rules);
        }
        return rules;
    }
    
    /*
     * Generates the cross-branch refresh rules.
     */
    public String generateBranchRefreshRules(ACommitRefreshRequest req, ExecutionContext ctx, FilterLogicGenerator filterGen)
    {
        // Prepares the workbook environment of this instance's context, while the predicate
        // lookups below go through the ctx parameter's workbookEnv.
        _ctx.ensureWorkbookEnv();
        clearState();
        // Example: a parent with no branch, or a branch name of "", gives "master", so source
        // atoms print as "p@master[...]".
        if (ctx.parentWs.hasBranch()
                && !ctx.parentWs.getBranchName().get().isEmpty())
            _sourceBranch = ctx.parentWs.getBranchName().get();
        else
            _sourceBranch = DEFAULT_WS_BRANCH_NAME;

        Program program = new Program();
        // The workbook id hint appears only when rule logging is on, because Comment prints
        // nothing otherwise.
        program.add(workbookIdComment());
        for (String pred : req.getPredicates()) {
            Sig sig = new Sig(ctx.workbookEnv, pred);
            markEntitiesForChanges(req, sig, filterGen);

            if (!sig.shouldSkip(_ignoreIdb, _skipNotDerived))
            {
                program.add(sig.getRefreshUpdateRules(filterGen, _filterPreds));
                // Unlike commit, refresh passes filterGen here, so key filter atoms limit which
                // destination tuples are retracted.
                program.add(sig.getRetractionRule(_destBranch, 
                                                  "k", "v",
                                                  _sourceBranch, 
                                                  "k_src", "v_src",
                                                  filterGen,
                                                  _filterPreds));
            }
        }

        program.add(getEntityMapDeclarations());
        // true lets entity insertions use their stored filter predicate.
        program.add(getEntityInsertionRules(true));
        program.add(getEntityRetractionRefreshRules());
        // Ends the program with an asserted refresh_group fact for the request name.
        program.add(getCommitRefreshPulseRule(req, false));

        String rules = program.printProgram();
        if (_logRules) {
            _logger.info("Cross-Branch Refresh Rules:\n" + rules);
        }
        return rules;
    }

    private void clearState()
    {
        // Only per-call state is reset; _filterPreds and the skip flags are kept.
        _sourceBranch = null;
        _destBranch = null;
        _entityInsertions.clear();
        _entityRetractions.clear();
        _entities.clear();
    }

    /* 
     * For each entity type, declares an entity map and fills it:
     *
     * <entity_map>(src, dest) -> <entity>(src), <entity>(dest).
     * lang:pulse(`<entity_map>).
     * <entity_map>(src, dest) <-
     *   <refmode>@<source>(src:id),
     *   <refmode>@<dest>(dest:id).
     */
    private List<? extends Statement> getEntityMapDeclarations()
    {
        // A raw list, because it mixes Comment and Rule statements. The two compiler-setting rules
        // print as facts with an empty key, for example "lang:compiler:error:FOREIGN_HEAD_VAR[] =
        // false.".
        List l = new ArrayList();

        // Turn off FOREIGN_HEAD_VAR errors and warnings.
        l.add(new Comment("Tell the compiler to ignore this check. Trust us!"));
        l.add(rule(atom("lang:compiler:error:FOREIGN_HEAD_VAR", "", "", "false")));
        l.add(rule(atom("lang:compiler:warning:FOREIGN_HEAD_VAR", "", "", "false")));

        // _entities is a HashSet, so the order of the entity blocks in the output is not fixed.
        for (PredicateSignature e : _entities) {
            String map = getEntityMap(e);
            String qname = e.getQualifiedName();
            String ename = e.getRefModeName();

            l.add(new Comment("Entity map and rule for entity type '" +
                              qname + "'"));
            // For entity "a:b" this prints "_entity_map_a_b[src] = dest -> a:b(src), a:b(dest).":
            // the two-variable atom overload gives the bracket form, and constraint prints its
            // first argument before the arrow.
            l.add(constraint(new Conjunction(atom(map, "", "src", "dest")),
                             atom(qname, "", "src").conjunct(
                                 atom(qname, "", "dest"))));
            // Pulses the map predicate, whose name is written after a backquote inside
            // lang:pulse(...).
            l.add(rule(atom("lang:pulse", "", "`" + map)));
            // Pairs the source and destination entities that share the same refmode value id. On
            // commit this prints "r@source(src:id), r(dest:id)", since the destination has no
            // stage.
            l.add(rule(
                    new Conjunction(atom(map, "", "src", "dest")),
                    refAtom(ename, _sourceBranch, "src", "id").conjunct(
                        refAtom(ename, _destBranch, "dest", "id"))));
        }

        return l;
    }

    private List<Rule> getEntityInsertionRules(boolean isRefresh)
    {
        List<Rule> l = new ArrayList<Rule>();
        // e_src is the source entity and e is the new destination entity; the two are joined
        // through r, the refmode value.
        final String entitySrcVar = "e_src";

        for (Map.Entry<PredicateSignature, String> e :
                 _entityInsertions.entrySet()) {
            PredicateSignature p = e.getKey();
            String filterPred = e.getValue();
            // Commit drops the stored filter, so the filtered branch below is only taken on
            // refresh.
            if (!isRefresh) filterPred = "";
            String qname = p.getQualifiedName();
            String ename = p.getRefModeName();

            // dest-branch creation
            Conjunction head = assertion(atom(qname, _destBranch, "e"))
                .conjunct(assertion(
                    refAtom(ename, _destBranch, "e", "r")))
                .conjunct(assertion(
                    atom(getEntityMap(p), "", entitySrcVar, "e")));

            // source-branch propagation
            Conjunction body =
                refAtom(ename, _sourceBranch, entitySrcVar, "r").conjunct(
                    negation(refAtom(ename, "previous", "_", "r")));

            // Conjunction.conjunct appends in place and returns the same object, so the result
            // thrown away here still extends body. The rule then also requires filter@source(id,
            // e_src) and asserts useId on the destination for id.
            if (!filterPred.isEmpty())
            {
                // restrict to the filter and bind the workbook id var
                body.conjunct(
                    atom(filterPred, _sourceBranch, new String[] {WB_ID_VAR, 
                                                                  entitySrcVar}))
                    .conjunct(assertion(atom(
                                  "lb:web:workbooks:interface:useId", 
                                  _destBranch,
                                  new String[] {WB_ID_VAR})));
            }
            // Example on refresh without a filter, for entity "x:y" with refmode "x:yId": the head
            // is "+x:y(e), +x:yId[e] = r, +_entity_map_x_y[e_src] = e" and the body is
            // "x:yId@master(e_src:r), !(x:yId@previous(_:r))".
            l.add(rule(head, body));
        }

        return l;
    }

    /*
     * Name of the entity map predicate for an entity type.
     */
    static String getEntityMap(PredicateSignature p)
    {
        // Example: "a:b:c" becomes "_entity_map_a_b_c"; the ":" regex used by replaceAll matches
        // only the colon.
        return ENTITY_MAP + "_" +
            p.getQualifiedName().replaceAll(":", "_");
    }

    /*
     * +lb:web:workbooks:interface:<commit|refresh>_group("<request name>").
     */
    private List<Rule> getCommitRefreshPulseRule(ACommitRefreshRequest req, boolean isCommit)
    {
        List l = new ArrayList();
        // The request name is placed between double quotes exactly as given.
        String group = "\"" + req._req.getName() + "\"";
        // Example: a commit for request name g prints
        // "+lb:web:workbooks:interface:commit_group("g").", a head with no body.
        l.add(rule(assertion(
                       atom("lb:web:workbooks:interface:" +
                                (isCommit ? "commit" : "refresh") + "_group", "", group))));

        return l;
    }

    /*
     * -entity(e) <-
     *   previous@<entity>(e, r),
     *   !@<entity>(_, r).
     */
    private List<Statement> getEntityRetractionCommitRules()
    {
        List<Statement> l = Lists.newArrayList();

        for (Map.Entry<PredicateSignature, String> e :
                 _entityRetractions.entrySet()) {
            PredicateSignature p = e.getKey();
            String filterPred = e.getValue();

            String qname = p.getQualifiedName();
            String ename = p.getRefModeName();

            // Retracts a destination entity e whose refmode value r existed in the previous stage
            // but no longer names any entity in the source branch.
            Conjunction h = new Conjunction(retraction(atom(qname, _destBranch, "e")));

            Conjunction body = null;
            // Without a filter, every entity gone from the source is retracted. With a filter, the
            // rule also requires filterPred(id, e), read without a stage because _destBranch is
            // null, and asserts useId.
            if (filterPred.isEmpty())
            {
                body =
                    refAtom(ename, "previous", "e", "r").conjunct(
                        negation(refAtom(ename, _sourceBranch, "_", "r")));
            }
            else
            {
                // for filtered entities, only retract those in the filter
                body =
                    refAtom(ename, "previous", "e", "r").conjunct(
                        negation(refAtom(ename, _sourceBranch, "_", "r")))
                    .conjunct(atom(filterPred, _destBranch, new String[]{WB_ID_VAR, "e"}))
                    .conjunct(
                        assertion(atom("lb:web:workbooks:interface:useId", _destBranch, WB_ID_VAR)));
            }
            l.add(rule(h, body));
        }

        return l;
    }


    /*
     * -entity(e) <-
     *   previous@<entity>(e, r),
     *   !@<entity>(_, r).
     */
    private List<Statement> getEntityRetractionRefreshRules()
    {
        List<Statement> l = Lists.newArrayList();

        for (Map.Entry<PredicateSignature, String> e :
                 _entityRetractions.entrySet()) {
            PredicateSignature p = e.getKey();
            String filterPred = e.getValue();

            String qname = p.getQualifiedName();
            String ename = p.getRefModeName();

            // Both refresh rules below share this head object; that is harmless because it is only
            // read when the program is printed.
            Conjunction h = new Conjunction(retraction(atom(qname, _destBranch, "e")));

            // always retract if not here in master
            l.add(new Comment("retract entity if not in master"));
            // The unfiltered rule is emitted for every marked entity, whether or not it has a
            // filter.
            l.add(
                    rule(
                           h, 
                           refAtom(ename, "previous", "e", "r").conjunct(
                           negation(refAtom(ename, _sourceBranch, "_", "r")))));
            // also retract if in master but not in import filter
            if (!filterPred.isEmpty())
            {
                l.add(new Comment("also retract if in master but not in the filter anymore"));
                // Retracts e when its refmode value r still names an entity e_src in the source
                // branch, but filterPred no longer holds for (id, e_src) there.
                l.add(
                        rule(
                               h, 
                               refAtom(ename, "previous", "e", "r").conjunct(
                               refAtom(ename, _sourceBranch, "e_src", "r")).conjunct(
                                       negation(atom(filterPred, _sourceBranch, new String[]{WB_ID_VAR, "e_src"}))).conjunct(
                                       assertion(atom("lb:web:workbooks:interface:useId", _destBranch, WB_ID_VAR)))));

            }
        }

        return l;
    }

    /*
     * Only entities can be flagged for insertions or retractions. So we have to determine
     * which PredicateSignature's of type 'entity' are affected by the update/retract/assert
     * operations in this update request.
     */
    private void markEntitiesForChanges(ACommitRefreshRequest req, Sig sig, FilterLogicGenerator filterGen)
    {
        // Entity predicates use policies that default to on. Non-entity predicates mark their
        // entity arguments only when a predicate or argument policy turns an action on.
        if(sig.isEntity()) {
            markEntitiesForInsertion(req, sig.getSignature(), filterGen);
            markEntitiesForRetraction(req, sig.getSignature(), filterGen);
            _entities.add(sig.getSignature());
        }
        else {
            // The current predicate is not an entity. We need to pick out its
            // entity arguments and determine appropriate insertion/retraction actions
            // for each
            PredicateSignature psig = sig.getSignature();
            for (int i = 0; i < psig.getArity(); ++i)
            {
                // Every entity-typed argument gets a map declared, even without any policy,
                // because the update and retraction rules convert those arguments through the map.
                PredicateSignature entity = sig._env.get(psig.getArgument(i));
                if(entity.isEntity()) {
                    _entities.add(entity);
                }
            }

            String predName = sig.getName();

            Workbooks.CommitRefreshPolicy predPolicy = req.getPredicatePolicy(predName);
            boolean addNewEntities = false;
            boolean deleteRemovedEntities = false;

            if (null != predPolicy)
            {
                // A flag counts only when it is both present and true, so an absent field leaves
                // the action off, unlike the default-on handling in markEntitiesForInsertion.
                if(predPolicy.hasAddNewEntities() && predPolicy.getAddNewEntities())
                {
                    addNewEntities = true;
                }
                if(predPolicy.hasDeleteRemovedEntities() && predPolicy.getDeleteRemovedEntities())
                {
                    deleteRemovedEntities = true;
                }
            }

            // Argument policies are keyed by argument position as a Long.
            Map<Long, Workbooks.CommitRefreshPolicy> argPolicies = req.getArgumentPolicies(predName);
            boolean hasArgPolicies = null != argPolicies && !argPolicies.isEmpty();
            
            // no policy asks for entity changes? bail...
            if(!addNewEntities && !deleteRemovedEntities && !hasArgPolicies)
            {
                // Returning here is fine for the entity maps, because the entity arguments were
                // already added to _entities above.
                return;
            }

            // Go through the arguments of the predicate and determine whether we should mark
            // particular entity types for insertion/retraction.
            for (int i = 0; i < psig.getArity(); ++i)
            {
                PredicateSignature entity = sig._env.get(psig.getArgument(i));
                if(!entity.isEntity()) continue;

                Workbooks.CommitRefreshPolicy argPolicy = null;
                if (null != argPolicies)
                {
                    // Casting to long boxes the key to a Long, matching the map's key type; an int
                    // would box to an Integer and never equal a Long key.
                    argPolicy = argPolicies.get((long)i);
                }

                boolean argAddNewEntities = false;
                boolean argDeleteRemovedEntities = false;
                if (null != argPolicy)
                {
                    if(argPolicy.hasAddNewEntities() &&
                            argPolicy.getAddNewEntities())
                    {
                        argAddNewEntities = true;
                    }
                    if(argPolicy.hasDeleteRemovedEntities() &&
                            argPolicy.getDeleteRemovedEntities())
                    {
                        argDeleteRemovedEntities = true;
                    }
                }

                // An action is taken if either the predicate policy or
                // the argument policy enables it.
                if(addNewEntities || argAddNewEntities)
                {
                    // Example: the predicate policy leaves addNewEntities unset and the policy for
                    // argument 1 sets it true; only the entity type at position 1 is marked for
                    // insertion.
                    addEntityAssertion(entity, filterGen);
                }
                if(deleteRemovedEntities || argDeleteRemovedEntities)
                {
                    addEntityRetraction(entity, filterGen);
                }
            }
        }
    }

    private void markEntitiesForInsertion(ACommitRefreshRequest req, 
                                               PredicateSignature psig,
                                               FilterLogicGenerator filterGen)
    {
        Workbooks.CommitRefreshPolicy policy = req.getPredicatePolicy(psig.getQualifiedName());
        
        // default override policy for entities, e.g. dimension members, is 'true'
        boolean overrideEntities = true;

        // The default is true, and a policy that has the field set replaces it even when set to
        // false. Example: addNewEntities=false suppresses insertions for this entity type.
        if (null != policy && policy.hasAddNewEntities())
        {
            overrideEntities = policy.getAddNewEntities();
        }
        if (overrideEntities)
        {
            addEntityAssertion(psig, filterGen);
        }
    }

    private void markEntitiesForRetraction(ACommitRefreshRequest req, 
                                              PredicateSignature psig,
                                              FilterLogicGenerator filterGen)
    {
        Workbooks.CommitRefreshPolicy policy = req.getPredicatePolicy(psig.getQualifiedName());

        // default override policy for entities, e.g. dimension members, is 'true'
        boolean overrideEntities = true;

        // Same rule as for insertion: a present deleteRemovedEntities field overrides the default
        // of true.
        if (null != policy && policy.hasDeleteRemovedEntities())
        {
            overrideEntities = policy.getDeleteRemovedEntities();
        }
        if (overrideEntities)
        {
            addEntityRetraction(psig, filterGen);
        }
    }

    /**
     * Tries filterGen's active filter first, then index 0 of the _filterPreds spec, and finally
     * "". Callers can therefore test the result with isEmpty instead of checking for null.
     */
    private String getFilter(String pname, FilterLogicGenerator filterGen)
    {
        String f = null;
        if (null != filterGen)
            f = filterGen.getActiveFilterName(pname);
        if (null == f) {
            String[] fspec = _filterPreds.get(pname);
            if (null != fspec) f = fspec[0];
        }
        if (null == f)
            f = "";
        return f;
    }

    private void addEntityRetraction(PredicateSignature sig, FilterLogicGenerator filterGen)
    {
        String filterPred = getFilter(sig.getQualifiedName(), filterGen);
        // Stores the filter name beside the signature so the retraction rule builders can choose
        // the filtered form later.
        _entityRetractions.put(sig, filterPred);
        _entities.add(sig);
    }

    private void addEntityAssertion(PredicateSignature sig, FilterLogicGenerator filterGen)
    {
        String filterPred = getFilter(sig.getQualifiedName(), filterGen);
        // Also adds the signature to _entities, so an entity map is declared for every inserted
        // entity type.
        _entityInsertions.put(sig, filterPred);
        _entities.add(sig);
    }

    private Comment workbookIdComment()
    {
        // The text already begins with "//", and Comment adds its own "// " in front of it; it
        // prints only when rule logging is on.
        return new Comment("// Execute this to set workbook id before running this block:\n" +
                "//    +lb:web:workbooks:interface:useId(\"wb_id\").");
    }

    /*
     * Helper class for maintaining state about correlating branch 
     * signature's to its source and destination predicate signatures.
     */
    private class Sig
    {
        private final Environment _env;
        private final PredicateSignature _psig;
        private final String _forceKeyPragmaPostfix;

        Sig(Environment env, String pname)
        {
            _env = env;
            _psig = _env.get(pname);
            _forceKeyPragmaPostfix = _psig.getSimpleName() + "_" +
                    Utils.randomString();
        }

        String getName()
        {
            return _psig.getQualifiedName();
        }

        PredicateSignature getSignature()
        {
            return _psig;
        }

        boolean isEntity()
        {
            return _psig.isEntity();
        }

        boolean shouldSkip(boolean ignoreIdb, boolean skipNotDerived)
        {
            // Entities are skipped here because their rows come from the entity insertion and
            // retraction rules instead; the importing predicate is never copied, and the other two
            // cases depend on the flags passed in.
            return _psig.isEntity() || (_psig.isIDB() && ignoreIdb) ||
                (skipNotDerived &&
                 _psig.getDerivationType().equals("NOT_DERIVED")) ||
                _psig.getQualifiedName().equals("lb:web:workbooks:interface:importing");
        }

        // Generate inserts referencing a predicate layer
        Atom getAtom(String stage, String kprefix, String vprefix)
        {
            // A null prefix turns every variable into "_". With value arity 0 the atom prints in
            // relational form "p@s(k0, k1)", otherwise in functional form "p@s[k0] = v0".
            String[] kvars = getKeyVars(kprefix);
            String[] vvars = getValueVars(vprefix);
            return vvars.length == 0 ? atom(getName(), stage, kvars) :
                atom(getName(), stage, kvars, vvars);
        }

        Atom getAtomWithValue(String stage, String kprefix, String value)
        {
            // A null or empty key prefix defaults to "k"; the single value is placed as given, so
            // it may be a literal.
            if (isEmpty(kprefix))
                kprefix = "k";
            String[] kvars = getKeyVars(kprefix);
            String[] vvars = new String[] { value };
            return atom(getName(), stage, kvars, vvars);
        }

        Conjunction notPreviouslyExisting(String kprefix, String vprefix)
        {
            Conjunction b = new Conjunction();
            // Predicates with a default value skip this check. Others require that the exact
            // destination tuple, e.g. "!(p@previous[k0] = v0)", was not already in the previous
            // stage.
            if (!_psig.hasDefaultValue())
                b.conjunct(negation(getAtom("previous", kprefix, vprefix)));
            return b;
        }

        Atom getAtomUpdate(String stage, String kprefix, String vprefix)
        {
            Atom atom = getAtom(stage, kprefix, vprefix);
            // Key-only predicates are asserted with "+" and functional ones are upserted with "^".
            return _psig.getValueArity() == 0 ?
                assertion(atom) : upsert(atom);
        }

        List<Rule> getCommitUpdateRules(FilterLogicGenerator filterGen, Map<String, String[]> filterPreds)
        {
            List<Rule> rules = new ArrayList();

            Conjunction h =
                new Conjunction(getAtomUpdate(_destBranch, "k", "v"));

            // Example for p[k0] = v0 with a non-entity key and value, on commit: the body is
            // "p@source[k_src0] = v_src0, k0 = k_src0, v0 = v_src0, !(p@previous[k0] = v0)",
            // followed by any filter atoms.
            Conjunction b =
                getAtom(_sourceBranch, "k_src", "v_src").conjunct(
                    getConversionAtoms("k", "k_src", "v", "v_src")).conjunct(
                        notPreviouslyExisting("k", "v")).conjunct(
                            getFilterAtoms(filterGen, filterPreds, "k_src", "v_src"));

            // Read hasFilter only after getFilterAtoms has been conjoined, since that is where the
            // flag gets set.
            if (_forceKeyOrdering  && _psig.getKeyArity() > 0)
            {
                if (hasDefaultValue())
                {
                    // For each predicate which has a default value,
                    // and do force key ordering, we add a second pragma
                    // declaration keyed on both source and dest keys
                    rules.add(getForceKeyPragmaDeclaration(true, b.hasFilter));
                    b.conjunct(getForceKeyPragma("k_src", "k", b.hasFilter));
                }
                else if (_psig.getKeyArity() > 1)
                {
                    // We only want to force key ordering on predicates
                    // with multiple keys (ones that can forseeably be
                    // in a wrong order when tuples are propagated)
                    rules.add(getForceKeyPragmaDeclaration(false, b.hasFilter));
                    b.conjunct(getForceKeyPragma("k_src", null, b.hasFilter));
                }
            }
            rules.add(rule(h, b));

            return rules;
        }


        List<? extends Statement> getRefreshUpdateRules(FilterLogicGenerator filterGen, Map<String, String[]> filterPreds)
        {
            List l = Lists.newArrayList();
            Conjunction h =
                new Conjunction(getAtomUpdate(_destBranch, "k", "v"));

            Conjunction b =
                getAtom(_sourceBranch, "k_src", "v_src").conjunct(
                    getConversionAtoms("k", "k_src", "v", "v_src")).conjunct(
                        notPreviouslyExisting("k", "v")).conjunct(
                            getFilterAtoms(filterGen, filterPreds, "k_src", "v_src"));

            if (_forceKeyOrdering  && _psig.getKeyArity() > 0)
            {
                if (hasDefaultValue())
                {
                    l.add(getForceKeyPragmaDeclaration(true, b.hasFilter));
                    // With a filter, the argument order matches commit; without one, k comes
                    // before k_src in each pair.
                    if (b.hasFilter) 
                        b.conjunct(getForceKeyPragma("k_src", "k", b.hasFilter));
                     else
                        // k and k_src are switched here to order propagation in the other direction
                        b.conjunct(getForceKeyPragma("k", "k_src", b.hasFilter));
                }
                else if (_psig.getKeyArity() > 1)
                {
                    l.add(getForceKeyPragmaDeclaration(false, b.hasFilter));
                    b.conjunct(getForceKeyPragma("k_src", null, b.hasFilter));
                }
            }

            l.add(rule(h, b));
            return l;
        }

        /**
         * Example for simple name "p" and postfix X: "_pragma_force_key_ordering_dest_p_X" when
         * dest is true, otherwise "_pragma_force_key_ordering_p_X".
         */
        String getForceKeyPragmaName(boolean dest)
        {
           return "_pragma_force_key_ordering" +
               (dest ? "_dest_" : "_") + _forceKeyPragmaPostfix;
        }

        Constraint getForceKeyPragmaDeclaration(boolean dest, boolean hasFilter)
        {
            // Builds "name(id?, k1_0, k2_0?, ...) -> string(id), T0(k1_0), ...", where each Ti is
            // the qualified type of key i and id is typed string.
            List predArgs = Lists.newArrayList();
            List typeAtoms = Lists.newArrayList();
            if (hasFilter)
            {
                predArgs.add(WB_ID_VAR);
                typeAtoms.add(atom("string", "", WB_ID_VAR));
            }

            for (int i = 0; i < _psig.getKeyArity(); ++i)
            {
                String type = _env.get(_psig.getKeyArgument(i)).getQualifiedName();
                predArgs.add("k1_" + i);
                typeAtoms.add(atom(type, "", "k1_" + i));
                if (dest)
                {
                    predArgs.add("k2_" + i);
                    typeAtoms.add(atom(type, "", "k2_" + i));
                }
            }
            // predicate(key_entities)
            Atom predicate = 
                atom(getForceKeyPragmaName(dest), "", predArgs);
            // type declarations
            Conjunction types = new Conjunction(typeAtoms);

            // predicate(key_entities) -> type(var_ent_key)
            return constraint(new Conjunction(predicate), types);
        }

        // We output a pragma in the following ways:
        //
        // 1) used for when there is a filter
        //      _pragma related_pred_name(id, k0, k1, k2...)
        //
        // 2) used for when the rule is keyed on two predicates (dest, src):
        //      _pragma related_pred_name(k0_1, k1_1, k2_1..., k0_2, k1_2, k2_2)
        //
        // 3) used for when there is no filter and only one predicate:
        //      _pragma related_pred_name(k0, k1, k2...)
        Atom getForceKeyPragma(String prefix1, String prefix2, boolean hasFilter)
        {
            List l = Lists.newArrayList();
            if (hasFilter)
                l.add(WB_ID_VAR);
            for (int i = 0; i < _psig.getKeyArity(); ++i)
            {
                l.add(prefix1 + i);
                if (null != prefix2)
                    l.add(prefix2 + i);
            }
            return atom(getForceKeyPragmaName(null != prefix2), "",
                    (String[]) l.toArray(new String[l.size()]));
        }

        boolean hasDefaultValue()
        {
            // Only a functional predicate counts here; notPreviouslyExisting instead tests
            // _psig.hasDefaultValue() directly.
            return _psig.getValueArity() > 0 && _psig.hasDefaultValue();
        }

        Rule getRetractionRule(String dBranch, String kprefix, String vprefix,
                               String sBranch, String srcKPrefix,
                               String srcVPrefix, 
                               FilterLogicGenerator filterGen, 
                               Map<String, String[]> filterPreds)
        {
            Atom h = null;
            Atom b2 = null;
            Conjunction b = null;

            // Predicates with a default value get no head, so the method returns an empty Rule
            // that prints nothing and only adds blank lines to the program.
            if (!hasDefaultValue())
            {
                // Example for p[k0] = v0 on commit: the head is "-p[k0] = _", and the body is
                // "p@previous[k0] = v0, !(p@source[k_src0] = _), k0 = k_src0, v0 = _".
                h = retraction(getAtom(dBranch, kprefix, null));
                b2 = getAtom(sBranch, srcKPrefix, null);
                b =
                    getAtom("previous", kprefix, vprefix).conjunct(
                        negation(b2));
            }

            Conjunction cA =
                getRetractionConversionAtoms(kprefix, srcKPrefix, vprefix,
                                             srcVPrefix);
            // b.conjunct mutates b and returns it, so when b exists b1 is that same object.
            Conjunction b1 = (null == b ? cA : b.conjunct(cA));

            // Only refresh reaches this, because commit passes a null filterGen.
            if (null != filterGen)
                b1 = b1.conjunct(getKeyFilterAtoms(filterGen, filterPreds, srcKPrefix));
            
            return (null == h || null == b1 ? new Rule() :
                    new Rule(new Conjunction(h), b1));
        }

        Conjunction getConversionAtoms(String kprefix, String srcKPrefix,
                                       String vprefix, String srcVPrefix)
        {
            return getConversionAtoms(kprefix, srcKPrefix, vprefix, srcVPrefix, false);
        }


        Conjunction getConversionAtoms(String kprefix, String srcKPrefix,
                                       String vprefix, String srcVPrefix, boolean skipValues)
        {
            Conjunction c = new Conjunction();
            // Keys are always mapped or assigned. skipValues only suppresses assignments for
            // non-entity values; entity values still go through the map.
            for (int i = 0; i < _psig.getKeyArity(); i++)
                c.conjunct(convert(_psig.getKeyArgument(i), kprefix + i,
                                   srcKPrefix + i));
            for (int i = 0; i < _psig.getValueArity();i++)
                c.conjunct(convert(_psig.getValueArgument(i), vprefix + i,
                                   srcVPrefix + i, skipValues));
            return c;
        }

        Conjunction getRetractionConversionAtoms(String kprefix,
                                                 String srcKPrefix,
                                                 String vprefix,
                                                 String srcVPrefix)
        {
            Conjunction c = new Conjunction();
            for (int i = 0; i < _psig.getKeyArity(); i++)
                c.conjunct(convert(_psig.getKeyArgument(i), kprefix + i,
                                   srcKPrefix + i));
            // The source value is "_", so the old value stays unbound: a non-entity value prints
            // "v0 = _" and an entity value prints "_entity_map_x[_] = v0".
            for (int i = 0; i < _psig.getValueArity();i++)
                c.conjunct(convert(_psig.getValueArgument(i), vprefix + i,
                                   "_", false));
            return c;
        }

        Conjunction getDefaultValueFilter(String vprefix)
        {
            Conjunction c = new Conjunction();
            // Produces "v0 != <default literal>" only for functional predicates with a default
            // value; otherwise the conjunction is empty.
            if (hasDefaultValue())
                c.conjunct(
                    notEqual(vprefix + "0", getDefaultValueAsLiteral()));
            return c;
        }

        String getDefaultValueAsLiteral()
        {
            if (!_psig.hasDefaultValue()) return "";
            String v = _psig.getDefaultValue();
            // String defaults are wrapped in double quotes as is; other kinds are emitted as the
            // text returned by getDefaultValue.
            if (_psig.getDefaultValueConstant().getKind() == CommonProto.Constant.Kind.STRING)
                v = "\"" + v + "\"";
            return v;

        }

        Conjunction getKeyFilterAtoms(FilterLogicGenerator filterGen, Map<String, String[]> filterPreds, String keyPrefix)
        {
            Conjunction c = new Conjunction();
            for (int i = 0; i < _psig.getKeyArity(); i++)
            {
                // Only key arguments are checked, each against the filter of its entity type;
                // non-entity keys add nothing.
                c.conjunct(filter(filterGen, filterPreds, _psig.getKeyArgument(i), WB_ID_VAR, keyPrefix + i));
            }

            if (!c.isEmpty())
            {
                // The useId assertion and the hasFilter flag are added only if at least one filter
                // atom was produced.
                c.conjunct(assertion(
                    atom("lb:web:workbooks:interface:useId", _destBranch, new String[] {WB_ID_VAR})));
                c.hasFilter = true;
            }

            return c;
        }

        Conjunction getFilterAtoms(FilterLogicGenerator filterGen, Map<String, String[]> filterPreds, String kprefix, String vprefix)
        {
            Conjunction c = new Conjunction();
            for (int i = 0; i < _psig.getKeyArity(); i++)
                c.conjunct(filter(filterGen, filterPreds, _psig.getKeyArgument(i), WB_ID_VAR, kprefix + i));
            for (int i = 0; i < _psig.getValueArity(); i++)
                c.conjunct(filter(filterGen, filterPreds, _psig.getValueArgument(i), WB_ID_VAR, vprefix + i));

            String pred = _psig.getQualifiedName();
            // A spec for the predicate itself adds one more atom over selected argument positions.
            if (null != filterPreds && filterPreds.containsKey(pred)) {
                String[] filterSpec = filterPreds.get(pred);
                String fpred = filterSpec[0];
                // Each comma-separated selector loses its first three characters and the rest is
                // parsed by Integer.decode; e.g. "abc2" selects argument 2. Duplicate selectors
                // collapse in the Set.
                String[] idxStrs = filterSpec[1].split(",");
                Set<Integer> idxs = new HashSet<Integer>();
                for (String s : idxStrs)
                    idxs.add(Integer.decode(s.substring(3)));
                // Slot 0 holds id, and the remaining slots follow argument order, not the order of
                // the selectors.
                String[] fargs = new String[idxs.size() + 1];
                fargs[0] = WB_ID_VAR;
                int cur = 1;
                int nk = _psig.getKeyArity();
                for (int i = 0; i < _psig.getArity(); i++)
                {
                    if (idxs.contains(i))
                    {
                        PredicateSignature psig = _env.get(_psig.getArgument(i));
                        String var = "";
                        // Entity arguments use the destination variables k<i>/v<j> bound by the
                        // entity map; other arguments use the source prefixes. Example with key
                        // arity 1: a selected non-entity argument 2 gives vprefix + "1".
                        if (psig.isEntity()) 
                        {
                            if (i < nk)
                                var = "k" + i;
                            else
                                var = "v" + (i - nk);
                        } else {
                            if (i < nk)
                                var = kprefix + i;
                            else
                                var = vprefix + (i - nk);
                        }
                        fargs[cur++] = var;
                    }
                }
                // The predicate-level filter atom is written without a stage.
                c.conjunct(atom(fpred, "", fargs));
            }
            
            if (!c.isEmpty())
            {
                c.conjunct(assertion(
                    atom("lb:web:workbooks:interface:useId", _destBranch, new String[] {WB_ID_VAR})));
                // Marks the conjunction so that conjunct(Conjunction) passes the flag on to the
                // rule body.
                c.hasFilter = true;
            }

            return c;
        }

        private String getFilter(String argType, FilterLogicGenerator filterGen, Map<String, String[]> filterPreds)
        {
            String filter = null;
            // Unlike the outer getFilter, filterPreds is consulted only when filterGen itself is
            // null, not when it finds no active filter; the result may be null.
            if (null != filterGen)
                filter = filterGen.getActiveFilterName(argType);
            if (null == filterGen && null != filterPreds) {
                String[] fspec = filterPreds.get(argType);
                if (null != fspec) filter = fspec[0];
            }
            return filter;
        }

        private Conjunction filter(FilterLogicGenerator filterGen, Map<String, String[]> filterPreds, String argType, String wbVar, String var)
        {
            Conjunction c = new Conjunction();
            // Only entity-typed arguments are filtered. The atom reads the filter on the source
            // branch, e.g. "f@master(id, k_src0)".
            if (_env.get(argType).isEntity())
            {
                String filter = getFilter(argType, filterGen, filterPreds);
                if(!isEmpty(filter))
                    c.conjunct(atom(filter, _sourceBranch, new String[]{wbVar, var}));
            }
            return c;
        }

        private Conjunction convert(String argType, String destVar,
                                    String sourceVar)
        {
            return convert(argType, destVar, sourceVar, false);
        }

        private Conjunction convert(String argType, String destVar,
                                    String sourceVar, boolean skipAssignment)
        {
            Conjunction c = new Conjunction();
            PredicateSignature p = _env.get(argType);
            // Entity arguments are translated through the entity map, e.g. "_entity_map_x[k_src0]
            // = k0"; other types are equated unless skipAssignment is set.
            if (p.isEntity())
                c.conjunct(atom(getEntityMap(p), _destBranch, sourceVar,
                                destVar));
            
            else if (!skipAssignment)
                c.conjunct(assign(destVar, sourceVar));
            return c;
        }

        private String[] getKeyVars(String kprefix)
        {
            // A null prefix makes every key a "_" wildcard; otherwise keys are numbered from 0.
            String[] kvars = new String[_psig.getKeyArity()];
            for (int i = 0; i < kvars.length; i++)
                if (null == kprefix) kvars[i] = "_";
                else kvars[i] = kprefix + i;
            return kvars;
        }

        private String[] getValueVars(String vprefix)
        {
            String[] vvars = new String[_psig.getValueArity()];
            for (int i = 0; i < vvars.length; i++)
                if (null == vprefix) vvars[i] = "_";
                else vvars[i] = vprefix + i;
            return vvars;
        }
    }

    private static boolean isEmpty(String s)
    {
        return s == null || s.isEmpty();
    }

    static String getStage(String stage)
    {
        // Example: "master" gives "@master", while null or "" give "", so the atom is written
        // without a stage.
        return isEmpty(stage) ? "" : "@" + stage;
    }

    static Op assign(String v1, String v2)
    {
        return compare("=", v1, v2);
    }

    static Op notEqual(String v1, String v2)
    {
        return compare("!=", v1, v2);
    }

    static Op compare(String op, String v1, String v2)
    {
        return new Op(op, v1, v2);
    }

    static Atom atom(String name, String stage, String key)
    {
        return new Atom(name, stage, new String[]{key}, null);
    }

    static Atom atom(String name, String stage, String key, String val)
    {
        return new Atom(name, stage, 
                        new String[] { key },
                        new String[] { val });
    }

    static Atom atom(String name, String stage, String[] kvars)
    {
        return new Atom(name, stage, kvars, null);
    }

    static Atom atom(String name, String stage, List<String> kvars)
    {
        return new Atom(name, stage, kvars.toArray(new String[kvars.size()]), null);
    }

    static Atom atom(String name, String stage, String[] kvars, String[] vvars)
    {
        return new Atom(name, stage, kvars, vvars);
    }

    /**
     * The key is the entity variable and the value is its refmode value; RefAtom prints the two
     * joined by a colon.
     */
    static RefAtom refAtom(String name, String stage, String k, String v)
    {
        return new RefAtom(name, stage, k, v);
    }

    static Negation negation(Atom atom)
    {
        return Atom.negation(atom);
    }

    static Atom retraction(Atom atom)
    {
        return Atom.retraction(atom);
    }

    static Atom assertion(Atom atom)
    {
        return Atom.assertion(atom);
    }

    static Atom upsert(Atom atom)
    {
        return Atom.upsert(atom);
    }

    static Rule rule(Conjunction head, Conjunction body)
    {
        return new Rule(head, body);
    }

    static Rule rule(Conjunction head)
    {
        return new Rule(head);
    }

    static Rule rule(Atom head)
    {
        return new Rule(new Conjunction(head));
    }

    static Constraint constraint(Conjunction h, Conjunction b)
    {
        return new Constraint(h, b);
    }

    /* 
     * Represents all atoms of the rule below:
     * 
     *  l1 <-
     *    l21,
     *    l22,
     *    l23.
     * 
     * Where l1 is the 'head', and "l21, l22, l23" is the body.
     */
    private static class Rule extends Statement
    {
        /**
         * A head with no body prints as the fact "head.", and a body is printed after " <-" with
         * indentation.
         */
        protected final Conjunction _head;
        protected final Conjunction _body;

        Rule()
        {
            // An empty rule prints nothing; getRetractionRule returns one when no retraction is
            // needed.
            this(null, null);
        }

        Rule(Conjunction head)
        {
            this(head, null);
        }

        Rule(Conjunction head, Conjunction body)
        {
            _head = head;
            _body = body;
        }

        StringBuilder appendString(StringBuilder b)
        {
            // Only the case where both parts are null returns early; otherwise a head is expected.
            if (null == _head && null == _body)
                return b;

            _head.appendString(b);
            if (null != _body)
            {
                b.append(" <-").append(ENDL);
                _body.appendString(b, INDENT);
            }

            b.append(".");
            return b;
        }
    }


    private static class Constraint extends Rule
    {
        Constraint(Conjunction h, Conjunction b)
        {
            // The arguments are swapped into the Rule fields, and appendString prints them back in
            // call order, so constraint(h, b) becomes "h -> b.".
            super(b, h);
        }

        @Override
        StringBuilder appendString(StringBuilder b)
        {
            _body.appendString(b);
            b.append(" -> ");
            _head.appendString(b);
            b.append(".");
            return b;
        }
    }

    private abstract static class Statement
    {
        abstract StringBuilder appendString(StringBuilder builder);
    }

    private abstract static class AtomBase
    {
        abstract StringBuilder appendString(StringBuilder builder);
        /**
         * Builds a new two-element Conjunction; unlike Conjunction.conjunct, it modifies nothing.
         */
        Conjunction conjunct(AtomBase a)
        {
            return new Conjunction(this, a);
        }
    }

    private static class Op extends AtomBase
    {
        private String _op;
        private String _v1;
        private String _v2;
        Op(String op, String v1, String v2)
        {
            _op = op;
            _v1 = v1;
            _v2 = v2;
        }

        @Override
        StringBuilder appendString(StringBuilder b)
        {
            // Prints, for example, "k0 = k_src0" or "v0 != 0".
            return b.append(_v1).append(" ").append(_op).append(" ").
                append(_v2);
        }
    }

    private static class Atom extends AtomBase
    {
        protected String _pname;
        protected String _stage;
        protected String[] _keyVars;
        protected String[] _valVars;
        /**
         * The prefix "+", "^" or "-" is set only by applyModifier and is empty for plain atoms.
         */
        protected String _op = "";

        protected Atom() {}

        Atom(String name, String stage, String[] kvars, String[] vvars)
        {
            init(name, stage, kvars, vvars);
        }

        static Negation negation(Atom atom)
        {
            return new Negation(atom);
        }

        static Atom assertion(Atom atom)
        {
            return atom.applyModifier("+");
        }

        static Atom upsert(Atom atom)
        {
            return atom.applyModifier("^");
        }

        static Atom retraction(Atom atom)
        {
            return atom.applyModifier("-");
        }

        private Atom applyModifier(String op)
        {
            // Builds a fresh plain Atom that shares the same arrays, leaving the original
            // unchanged. A RefAtom passed in loses its colon form and prints as "name@s[k] = v".
            Atom atom = new Atom(_pname, _stage, _keyVars, _valVars);
            atom._op = op;
            return atom;
        }

        protected void init(String name, String stage, String[] kvars, String[] vvars)
        {
            _pname = name;
            _stage = stage;
            _keyVars = kvars;
            _valVars = vvars;
        }

        Conjunction conjunct(Conjunction c)
        {
            // Wraps this atom in a new Conjunction, then appends c's atoms and its hasFilter flag.
            return new Conjunction(this).conjunct(c);
        }

        StringBuilder appendString(StringBuilder b)
        {
            // Any value variable selects the functional form "p@s[k] = v", and none selects the
            // relational form "p@s(k)"; an empty key array still prints the brackets.
            boolean isFunc = null != _valVars && _valVars.length > 0;
            String lb = "[";
            String rb = "]";

            if (!isFunc) {
                lb = "(";
                rb = ")";
            }

            b.append(_op).append(_pname).append(getStage(_stage)).append(lb);
            for (int i = 0; i < _keyVars.length; i++)
            {
                if (i > 0) b.append(", ");
                b.append(_keyVars[i]);
            }
            if (isFunc) {
                b.append(rb).append(" = ");
                for (int i = 0; i < _valVars.length; i++)
                {
                    if (i > 0) b.append(", ");
                    b.append(_valVars[i]);
                }
            } else 
                b.append(rb);
            return b;
        }
    }


    private static class Negation extends AtomBase
    {
        protected AtomBase _atom;

        protected Negation(Atom atom)
        {
            _atom = atom;
        }

        StringBuilder appendString(StringBuilder b)
        {
            // Wraps the atom in "!(...)", e.g. "!(p@previous[k0] = v0)".
            b.append("!(");
            _atom.appendString(b);
            return b.append(")");
        }
    }
    private static class RefAtom extends Atom
    {
        RefAtom(String name, String stage, String k, String v)
        {
            init(name, stage, new String[] {k}, new String[] {v});
        }

        StringBuilder appendString(StringBuilder b)
        {
            // Prints the refmode form "name@stage(k:v)" and ignores _op; modified copies come from
            // applyModifier instead.
            return b.append(_pname).append(getStage(_stage)).append('(').append
                (_keyVars[0]).append(':').append(_valVars[0]).append(')');
        }
    }

    private static class Conjunction
    {
        private List<AtomBase> _atoms = new ArrayList();
        /**
         * Set on conjunctions built from filter atoms; conjunct(Conjunction) ORs it into the
         * receiver.
         */
        boolean hasFilter = false;

        Conjunction()
        {
        }

        Conjunction(AtomBase a)
        {
            _atoms.add(a);
        }

        Conjunction(AtomBase a1, AtomBase a2)
        {
            _atoms.add(a1);
            _atoms.add(a2);
        }

        Conjunction(Collection<? extends AtomBase> atoms)
        {
            _atoms.addAll(atoms);
        }

        Conjunction conjunct(AtomBase a)
        {
            // Mutates this conjunction and returns it, so chained calls build one shared list.
            _atoms.add(a);
            return this;
        }

        Conjunction conjunct(Conjunction c2)
        {
            // Appends c2's atom objects without changing c2 itself.
            _atoms.addAll(c2._atoms);
            hasFilter |= c2.hasFilter;
            return this;
        }

        boolean isEmpty()
        {
            return _atoms.isEmpty();
        }

        StringBuilder appendString(StringBuilder builder)
        {
            return appendString(builder, "");
        }

        StringBuilder appendString(StringBuilder builder, String indent)
        {
            // Atoms are joined by a comma and newline, and each line starts with indent; an empty
            // conjunction prints nothing.
            boolean hadAtoms = false;
            for (AtomBase a : _atoms)
            {
                if (hadAtoms)
                    builder.append(',').append(ENDL);
                hadAtoms = true;
                builder.append(indent);
                a.appendString(builder);
            }
            return builder;
        }
    }

    private class Comment extends Statement
    {
        private String _comment;
        Comment(String comment)
        {
            _comment = comment;
        }

        StringBuilder appendString(StringBuilder builder)
        {
            // With rule logging off the comment prints nothing, but Program still follows it with
            // two newlines.
            return _logRules ? builder.append("// ").append(_comment) :
                builder;
            
        }
    }
    private static class Program
    {
        private List<Statement> _statements = new ArrayList();

        Program()
        {
        }

        Program add(Statement c)
        {
            // Statements print in the order they were added, which sets the order of the rule
            // text.
            _statements.add(c);
            return this;
        }

        Program add(List<? extends Statement> l)
        {
            _statements.addAll(l);
            return this;
        }

        String printProgram()
        {
            StringBuilder b = new StringBuilder();
            // Each statement is followed by a blank line, including empty rules and comments that
            // print nothing.
            for (Statement stmt : _statements)
                stmt.appendString(b).append(ENDL).append(ENDL);
            return b.toString();
        }
    }
}
