/*
 * Generates Datalog logic for a workbook's filters and for the predicates those filters restrict.
 * The constructor turns every Filter in the workbook's data-access spec into a FilterSignature
 * subclass chosen by its kind. It then matches each filtered predicate's key types against its
 * filter, which fixes the argument types and variable names. Later calls emit clauses from that
 * state: filter declarations and defining rules gathered into a FilterSetImplementation, pulse and
 * retraction fragments, per-bundle active and passive blocks, commit retraction rules, and
 * temporary hierarchy pulse predicates. Matching must precede generation, because variable lists
 * stay null until a filter first matches.
 */
package com.dalbelix.bloxweb.workbooks.logic;

import static com.dalbelix.generator.simple.DatalogBuilder.*;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.UncheckedExecutionException;
import com.google.protobuf.ByteString;
import com.dalbelix.bloxweb.delim.logic.TypeCheckSupport;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.bloxweb.workbooks.ACommitRefreshRequest;
import com.dalbelix.bloxweb.workbooks.FilterLogicGeneratorFacade;
import com.dalbelix.bloxweb.workbooks.Utils;
import com.dalbelix.bloxweb.workbooks.Workbooks.Access;
import com.dalbelix.bloxweb.workbooks.Workbooks.AnnotatedTuple;
import com.dalbelix.bloxweb.workbooks.Workbooks.BackProjectionFilter;
import com.dalbelix.bloxweb.workbooks.Workbooks.ComposedFilter;
import com.dalbelix.bloxweb.workbooks.Workbooks.DataAccessSpecification;
import com.dalbelix.bloxweb.workbooks.Workbooks.EnumerationFilter;
import com.dalbelix.bloxweb.workbooks.Workbooks.Filter;
import com.dalbelix.bloxweb.workbooks.Workbooks.FilteredPredicate;
import com.dalbelix.bloxweb.workbooks.Workbooks.ProjectionFilter;
import com.dalbelix.bloxweb.workbooks.Workbooks.Workbook;
import com.dalbelix.bloxweb.workbooks.logic.PredicateSignatureBundler.PredicateSignatureBundle;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.common.protocol.CommonProto.Constant.Kind;
import com.dalbelix.connect.BloxCommand.AddBlock;
import com.dalbelix.connect.BloxCommand.Command;
import com.dalbelix.generator.simple.DatalogEnv;
import com.dalbelix.generator.simple.ast.Assign;
import com.dalbelix.generator.simple.ast.Atom;
import com.dalbelix.generator.simple.ast.BinaryOp.Operator;
import com.dalbelix.generator.simple.ast.Clause;
import com.dalbelix.generator.simple.ast.ClauseList;
import com.dalbelix.generator.simple.ast.ConList;
import com.dalbelix.generator.simple.ast.Delta;
import com.dalbelix.generator.simple.ast.Expr;
import com.dalbelix.generator.simple.ast.Literal;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.StringEscapeUtils;

public class FilterLogicGenerator
{
    private static Logger _logger = SystemDLogger.getLogger("FilterLogicGenerator");
    /**
     * Prefix for the filter-map predicate; filterMapPred appends _id to it.
     */
    public  static final String FILTERMAP = "filterMap_";

    /**
     * Suffix that keeps generated names apart per instance; it is appended in filterName,
     * filteredPredName, filterMapPred, initPred and the hierarchy block name.
     */
    private final String _id;
    /**
     * Data-access part of the workbook; its filter list and filtered-predicate list drive both
     * construction and generation.
     */
    private final DataAccessSpecification _spec;
    private final Workbook _wb;
    /**
     * Maps a predicate name to its FilteredPredicate entry. The constructor fills it before any
     * environment lookup, so skipped predicates are keys here too.
     */
    private Map<String, FilteredPredicate> _predicateNameMap = Maps.newHashMap();
    /**
     * Maps an unprefixed filter name to its signature. initialize adds subfilter entries while
     * signatures are being built, and the constructor's second loop then puts a fresh signature
     * for every spec filter, replacing any earlier entry under that name.
     */
    private final Map<String, FilterSignature> _filterSignatures;
    /**
     * Maps each spec filter name to its Filter; the constructor rejects duplicate names with a 500
     * service exception.
     */
    private final Map<String, Filter> _filterMap;
    /**
     * Cache built on the first getActiveFilterName call and never rebuilt.
     */
    private Map<String, String> _activeFilterMap = null;
    /**
     * Filtered predicates left out of generation, either because the environment lookup threw or
     * because shouldBeRefreshed returned false.
     */
    private final Set<String> _skipped = new HashSet<String>();
    /**
     * Source of PredicateSignature lookups for argument types, refmodes and value types; every
     * signature class reads it through the outer instance.
     */
    public Environment _env;
    
    // Some characters, like space, can not be in predicate names in
    // datalog. This table translates those characters; other invalid
    // characters are dropped. Filter predicate names also get a prefix
    // so that they never start with a character which is only allowed
    // in a quoted id, i.e. '
    private static final char[] specialArray = {'-', ' ', '/', '+', '"', '\''};
    /**
     * Replacement strings, paired by index with specialArray, so the two arrays must keep the same
     * length and order.
     */
    private static final String[] translationArray = {"minus", "_", "slash", "plus", "dblquote", "quote"};
    private static Map<Character, String> specialChars = new HashMap<Character, String>();

    static {
        // Builds the character-to-replacement map used by filterName, pairing each special
        // character with the string at the same index.
        for (int i = 0; i < specialArray.length; i++) {
            specialChars.put(specialArray[i], translationArray[i]);
        }
    }

    /**
     * Checks the filter's kinds in a fixed order and takes the first one present, so a Filter
     * carrying several kinds becomes an enumeration filter before anything else. For an unknown
     * kind it logs a warning and returns null, and callers store that null as the signature.
     */
    public FilterSignature makeSignature(Filter f){
        if (f.hasEnumFilter()){
            return new EnumFilterSignature(f);
        }
        if (f.hasAllFilter()){
            return new AllFilterSignature(f);
        }
        if (f.hasComposedFilter()){
            return new ComposedFilterSignature(f);
        }
        if (f.hasProjection()){
            return new ProjectionFilterSignature(f);
        }
        if (f.hasUnion()){
            return new UnionFilterSignature(f);
        }
        if (f.hasBackProjection()){
            return new BackProjectionFilterSignature(f);
        }
        _logger.warn("Filter " + f.getFilterName() + "is not of a known type");
        return null;
    }


    /**
     * Accumulates the generated clauses for one block together with the names of the filters
     * already generated. generate checks hasFilter first, so a subfilter shared by several
     * composed or union filters is emitted once per instance.
     */
    public static class FilterSetImplementation {

        private Set<String> _filters = Sets.newHashSet();
        private List<Clause> _impl = Lists.newArrayList();

        /**
         * Records the filter as generated and appends its declaration clauses. Subclass rules
         * added through add during generate_impl come earlier in the list than these declarations.
         */
        public void addFilter(String filter, List<Clause> clauses){
            _filters.add(filter);
            _impl.addAll(clauses);
        }

        public boolean hasFilter(String filter){
            return _filters.contains(filter);
        }

        public void add(Clause c){
            _impl.add(c);
        }

        /**
         * Returns the live list, not a copy; later add or addFilter calls change what the caller
         * holds.
         */
        public List<Clause> getClauses(){
            return _impl;
        }

    }



    /**
     * Signature of one filter: the key type of each argument, the type its refmode maps to, and
     * whether each position yields a variable. It is an inner class, so it reads the outer _env,
     * _filterSignatures and filterName. Argument slots hold "NONE" until match_impl fills them
     * from a filtered predicate's key types.
     */
    public abstract class FilterSignature {

        /**
         * Key type per argument position; "NONE" marks a slot not yet fixed by a match.
         */
        protected List<String> _args = null;
        /**
         * Per argument, the value type of the argument's refmode predicate if it has a refmode,
         * otherwise the argument type itself; used to type the pulse predicate.
         */
        protected List<String> _argsRefmodes = null;

        /**
         * Per argument, true when the position contributes a variable; All filters set false, so
         * they produce no variables and no clauses.
         */
        protected List<Boolean> _enums = null;

        protected Filter _filter = null;
        /**
         * Variables for the positions whose _enums flag is true, in argument order; null until the
         * first successful match.
         */
        protected List<String> _vars;
        /**
         * One variable per argument position, x0, x1 and so on, including positions without an
         * enum flag.
         */
        private List<String> _allVars;
        /**
         * Type atoms such as A(x0), one per variable in _vars, used to declare the filter
         * predicate.
         */
        private List<Expr> _varDecls;
        /**
         * Same as _varDecls but typed with the refmode value types, used to declare the pulse
         * predicate.
         */
        private List<Expr> _augmentedVarDecls;


        /**
         * Leaves _filter and _enums unset; every subclass here goes through the Filter constructor
         * instead.
         */
        public FilterSignature(){
            _args = Lists.newArrayList();
        }

        protected FilterSignature(Filter f){
            _logger.debug("Signature for:" + f);
            _filter = f;
        }


        public String pulseFilterName(){
            return "pulse_" + filterName(_filter);
        }

        public String getFilterName(){
            return filterName(_filter);
        }

        /**
         * Delegates the type check to match_impl, and on the first success builds the variable
         * lists from the fixed arguments. Later successful matches do not rebuild them. For
         * example, _args [A, B] with _enums [true, false] gives _allVars [x0, x1], _vars [x0] and
         * _varDecls [A(x0)], so variable numbers follow argument positions even where a position
         * is skipped.
         */
        public boolean match(List<String> args){
            _logger.debug("matching " + _filter.getFilterName() + " to " + args);
            if(match_impl(args)){
                if(_vars == null){

                    _varDecls= Lists.newArrayList();
                    _augmentedVarDecls = Lists.newArrayList();
                    _vars = Lists.newArrayList();
                    _allVars = Lists.newArrayList();
                    for(String arg:_args){
                        String x = "x" + _allVars.size();
                        _allVars.add(x);
                        // The index just added is the position of arg, so this reads the enum flag
                        // and refmode type for that same argument.
                        if (isEnum(_allVars.size() - 1)) {
                            _vars.add(x);    
                            _varDecls.add(atom(arg, x));
                            _logger.debug("args:" + _args);
                            _logger.debug("argsRefmode:" + _argsRefmodes);
                            _augmentedVarDecls.add(atom(_argsRefmodes.get(_allVars.size() - 1), x));
                        }
                    }
                }
                return true;
            } else {
                return false;
            }
        }
        /**
         * Subclasses fill "NONE" slots from args or check them against args, returning false on
         * any disagreement.
         */
        protected abstract boolean match_impl(List<String> args);

        public String getArg(int i){
            return _args.get(i);
        }

        public boolean isEnum(int i){
            return _enums.get(i);
        }

        public List<String> getArgs(){
            return _args;
        }

        public List<Boolean> getEnums(){
            return _enums;
        }

        public int getArity(){
            return _args.size();
        }

        public List<String> getVars(){
            return _vars;
        }


        /**
         * Puts "id" in front of the variables because filter predicates are keyed first by the
         * filter id, for example (id, x0, x2).
         */
        public List<String> getAugmentedVars(){
            List<String> v = Lists.newArrayList("id");
            v.addAll(_vars);
            return v;
        }

        public List<String> getAllVars(){
            return _allVars;
        }

        public List<Expr> getVarDecls(){
            return _varDecls;
        }

        /**
         * Adds the rules that define this filter's predicate to bs, generating any subfilters
         * first.
         */
        protected abstract void generate_impl(FilterSetImplementation bs);
            

        /**
         * Emits the filter's declarations once per FilterSetImplementation: the filter predicate
         * over id and variables, typed by _varDecls with id a string; the pulse predicate typed by
         * the refmode types; and the pulse marker. It then adds the subclass rules. A filter
         * without variables emits nothing but is still recorded. getVars is null before a
         * successful match, so this needs match to have succeeded first.
         */
        private void generate(FilterSetImplementation bs){

            if (bs.hasFilter(_filter.getFilterName())){
                return;
            }


            String filterName = filterName(_filter);
            String pulseName = pulseFilterName();
            final List<Clause> clauses = Lists.newArrayList();


            if(getVars().size()>0){
                // The array size is one more than _vars to make room for the leading id.
                Atom p = atom(filterName, getAugmentedVars().toArray(new String[_vars.size()+1]));
                Atom pulse = atom(pulseName, getVars().toArray(new String[_vars.size()]));
                clauses.add(constraint(p).implies(conList(getVarDecls(), atom("string", "id"))));
                clauses.add(constraint(pulse).implies(conList(_augmentedVarDecls)));
                clauses.add(pulsePredicate(pulseName));
                generate_impl(bs);
            }

            bs.addFilter(_filter.getFilterName(), clauses);
        }


        public String getActiveFilterName(){
             return filterName(_filter);               
        }
        
        /**
         * Produces the names of the refmode-side variables, so x0 becomes x0_ref.
         */
        private Function<String,String> addRef(){
            return new Function<String,String>(){
                public String apply(String arg){
                    return arg + "_ref";
                }
            };
        }

        /**
         * Links each variable v to v_ref, walking args with argIdx and vars with enumIdx so that
         * vars must hold one entry for each true flag in enums. With a refmode, previous selects
         * the previous-stage refmode (name@prev) or an inserted refmode fact; without one it emits
         * v = v_ref. For example, args [A, B], enums [true, true], A with refmode rA and previous
         * true give rA@prev with x0 and x0_ref, and x1 = x1_ref.
         */
        private List<Expr> translateToRefmodes(List<String> vars,
                                               List<String> args,
                                               List<Boolean> enums,
                                               Boolean previous
                                               ){
            final List<Expr> result = Lists.newArrayList();
            List<String> refVars = Lists.transform(vars, addRef());
            
            int enumIdx = 0;
            int argIdx = 0;
            _logger.debug("args:" + args);
            _logger.debug("vars:" + vars);
            _logger.debug("enums:" + enums);
            _logger.debug("name:"  + this._filter.getFilterName());
            for(String arg:args){
                if(enums.get(argIdx)){
                    PredicateSignature sig = _env.get(arg);
                    String v = vars.get(enumIdx);
                    _logger.debug("translating " + v);
                    if (sig.hasRefMode()) {
                        if(previous){
                            result.add(funAssign(sig.getRefModeName() + "@prev", v, v + "_ref"));
                        } else {
                            result.add(insert(funAssign(sig.getRefModeName(), v, v + "_ref")));
                        }
                    	
                    } else {
                        result.add(op(var(v), Operator.EQ, var(v + "_ref")));
                    }
                    enumIdx++;
                }
                argIdx++;
            }
            return result;
        }
        
        
        /**
         * Builds one rule that inserts the pulse tuple of ref values for every id row of the
         * filter predicate, requiring useId to be inserted for that id and linking each value to
         * its previous refmode value.
         */
        public List<Clause> pulseFilter(){
            final List<Clause> clauses = Lists.newArrayList();
            List<String> refVars= Lists.transform(_vars, addRef());
            Atom p = atom(pulseFilterName(), refVars.toArray(new String[refVars.size()]));
            List<Expr> body = Lists.newArrayList();
            body.add(atom(filterName(_filter), getAugmentedVars().toArray(new String[_vars.size()+1])));
            body.add(insert(atom("lb:web:workbooks:interface:useId", "id")));
            body.addAll(translateToRefmodes(this._vars, this._args, this._enums, true));
            clauses.add(rule(conList(insert(p)), conList(body)));
            return clauses;
        }
        /**
         * Generates the statements necessary to refresh a filter with
         * id.
         */
        public List<Expr> filterRetraction(Boolean prev){
            // Returns body fragments, not a clause: the inserted pulse atom over the ref variables
            // followed by the refmode links. retractPred and the trigger rules add these to their
            // own bodies.
            final List<Expr> result = Lists.newArrayList();
            _logger.debug("filterRetraction for " + this._filter.getFilterName() + " - vars:" + _vars);
            List<String> refVars= Lists.transform(_vars, addRef());
            Atom p = atom(pulseFilterName(), refVars.toArray(new String[refVars.size()]));
            result.add(insert(p));
            result.addAll(translateToRefmodes(this._vars, this._args, this._enums, prev));
            return result;
        }
        
        /**
         * Appends an underscore and the suffix, so with suffix "a" the variable x0 becomes x0_a.
         */
        protected Function<String,String> addSuffix(final String suffix){
            return new Function<String,String>(){
                public String apply(String arg){
                    return arg + "_" + suffix;
                }
            };
        }
        
        /**
         * Builds the filter predicate atom over id and the suffixed variables, adding "@" and the
         * prefix to the name when a prefix is given; suffix "a" and prefix "prev" give
         * name@prev(id, x0_a).
         */
        public Expr filterAtom(final String suffix, final String prefix){
            List<String> args = Lists.newArrayList();
            args.add("id");
            args.addAll(Lists.transform(_vars, addSuffix(suffix)));
            String name = filterName(_filter);
            if (prefix != null) {
              name = name +  "@"+ prefix;  
            }
            return atom(name, args.toArray(new String[args.size()]));
        }

        /**
         * Leaves out the id argument, and always builds the prefix into the name, including when
         * it is null.
         */
        public Expr materializedFilterAtom(final String suffix, final String prefix){
            String name = "_materialized_" + prefix + "_" + filterName(_filter);
            List<String> args = Lists.transform(_vars, addSuffix(suffix));
            return atom(name, args.toArray(new String[args.size()]));
        }

        /**
         * Builds a rule whose head is the materialized atom and whose body is the filter atoms
         * plus an inserted useId(id); id appears only in the body, so the head holds the filtered
         * values without it.
         */
        public Clause materializedFilterDefinition(final String suffix, final String prefix){

            Expr materialized = materializedFilterAtom(suffix, prefix);
            List<Expr> body = Lists.newArrayList();
            body.addAll(filterAtoms(suffix, prefix));
            body.add(insert(atom("lb:web:workbooks:interface:useId", "id")));
            return rule(conList(materialized), conList(body));

        }


        /**
         * Returns a single atom here; ComposedFilterSignature overrides this to return one atom
         * per component.
         */
        public List<Expr> filterAtoms(String suffix, String prefix){
            return Lists.newArrayList(filterAtom(suffix, prefix));
        }

    }

    /**
     * Common base for filters over a single argument. The argument type starts as "NONE" and is
     * fixed by the first match. The enum flag is true only for enumeration filters, so All filters
     * end up with no variables.
     */
    private abstract class EnumOrAllFilterSignature extends FilterSignature {

        public EnumOrAllFilterSignature(Filter f){
            super(f);
            _args = Lists.newArrayList("NONE");
            _argsRefmodes = Lists.newArrayList("NONE");
            _enums = Lists.newArrayList(f.hasEnumFilter());
        }

        /**
         * Accepts exactly one argument. The first call fixes the type and, for a type with a
         * refmode, takes the refmode predicate's value type as the refmode type; later calls
         * succeed only for the same type.
         */
        protected boolean match_impl(List<String> args){
            if (args.size() != 1){
                _logger.error("Failed to match the arity  while analyzing filter " + this._filter.getFilterName());
                return false;
            }
            String matchedArg = args.get(0);
            PredicateSignature matchedSig =  _env.get(matchedArg);
            if(_args.get(0).equals("NONE")){
                _args.set(0, matchedArg);
                if(matchedSig.hasRefMode()){
                    _logger.debug("Refmode:" + matchedSig.getRefModeName());
                    _logger.debug("Refmode signature:" + _env.get(matchedSig.getRefModeName()));
                    _argsRefmodes.set(0, _env.get(matchedSig.getRefModeName()).getValueArgument(0));
                } else {
                    _argsRefmodes.set(0, matchedArg);
                }
                return true;
            }
            if (_args.get(0).equals(args.get(0))){
                return true;
            } else {
                _logger.error("Failed to match " + _args.get(0) + " and " + args.get(0) +" while analyzing filter " + this._filter.getFilterName());
                return false;
            }
        }






    }


    /**
     * Defines no rules; since its only argument has a false enum flag, generate emits nothing for
     * it.
     */
    private class AllFilterSignature extends EnumOrAllFilterSignature {

        public AllFilterSignature(Filter f){
            super(f);
        }

        protected void generate_impl(FilterSetImplementation bs){
        }

      

    }

    private class EnumFilterSignature  extends EnumOrAllFilterSignature{


        public EnumFilterSignature(Filter f){
            super(f);
        }

        /**
         * Adds one rule per tuple whose access is READ, WRITE or unset and whose value is
         * non-empty, deriving filter(id, x) for every filter_id id and the x that the value
         * denotes. A type with a string refmode compares the refmode value to the escaped, quoted
         * value directly. A refmode of another type, or a type without a refmode that is not
         * string, goes through a convert predicate. The plain string type compares x to a string
         * literal.
         */
        protected void generate_impl(FilterSetImplementation bs){
            EnumerationFilter enumFilter = _filter.getEnumFilter();
            String origName = _filter.getFilterName();
            Atom filterPred = atom(filterName(_filter), "id", "x");
            String type = _args.get(0);
            PredicateSignature typeSig = _env.get(type);
            ConList head = conList(filterPred);
            int i = 0;
            for (AnnotatedTuple t : enumFilter.getTuplesList()) {
                List<Expr> body = Lists.newArrayList();
                // Tuples that fail this test add no rule and are not counted, so a filter whose
                // tuples all fail takes the fallback below.
                if((t.getAccess() == Access.READ || t.getAccess() == Access.WRITE || !t.hasAccess()) && t.hasValue() && !t.getValue().equals("")){
                    i++;
                    body.add(atom("lb:web:workbooks:interface:filter_id", "id"));
                    
                    if(typeSig.hasRefMode()){
                        String filterRefmode = typeSig.getRefModeName();
                        String refType =  _env.get(filterRefmode).getValueArgument(0);
                        // A refmode already of string type can be compared with the quoted value;
                        // other refmode types bind an intermediate xr and relate it to the value
                        // through the refType:string:convert predicate.
                        if(refType.equals("string")){
                            body.add(funAssign(filterRefmode,"x", "\"" +  StringEscapeUtils.escapeJava(t.getValue()) + "\""));    
                        } else {
                            body.add(funAssign(filterRefmode, "x", "xr"));       
                            body.add(funAssign(refType + ":string:convert", "xr","\"" +  StringEscapeUtils.escapeJava(t.getValue()) + "\""));
                        }
                        
                    } else if(type.equals("string")){
                        body.add(op(var("x"), Operator.EQ, stringLiteral(t.getValue())));
                    } else {
                        body.add(funAssign("string:" + type + ":convert", "\"" + StringEscapeUtils.escapeJava(t.getValue()) + "\"", "x"));
                    }
                    bs.add(rule(head, conList(body)));
                }
            }
            
            // With no qualifying tuple, reads the values instead from filterNameWbIndex, keyed by
            // id and the original (untranslated) filter name, converting from string where the
            // type or its refmode type is not string.
            if (i == 0) {
                List<Expr> body = Lists.newArrayList();
                    
                if(typeSig.hasRefMode()){
                    String filterRefmode = typeSig.getRefModeName();
                    String refType =  _env.get(filterRefmode).getValueArgument(0);
                    body.add(atom("lb:web:workbooks:interface:filterNameWbIndex", "id", "\"" + StringEscapeUtils.escapeJava(origName) + "\"", "xr"));
                    if(refType.equals("string")){
                        body.add(funAssign(filterRefmode, "x", "xr"));
                    } else {
                        body.add(funAssign(filterRefmode, "x", "xrs"));
                        body.add(funAssign("string:" + refType + ":convert", "xr", "xrs"));
                    }
                } else if(type.equals("string")){
                    body.add(atom("lb:web:workbooks:interface:filterNameWbIndex", "id", "\"" + StringEscapeUtils.escapeJava(origName) + "\"", "x"));
                } else {
                    body.add(atom("lb:web:workbooks:interface:filterNameWbIndex", "id", "\"" + StringEscapeUtils.escapeJava(origName) + "\"", "xrs"));
                    body.add(funAssign("string:" + type + ":convert", "xrs", "x"));
                }
                bs.add(rule(head, conList(body)));
            }
        }
    
    }


    /**
     * Conjunction of component filters. Its arguments are the components' arguments concatenated
     * in component order. The constructor initializes every component and throws a 500 service
     * exception for an unknown one. It copies the components' types, which are still "NONE" at
     * this point, so match_impl fills them later.
     */
    private class ComposedFilterSignature extends FilterSignature {

        public ComposedFilterSignature(Filter f){
            super(f);
            ComposedFilter composed = f.getComposedFilter();
            for(String subfilterName:composed.getComponentsList()){
                if(_filterMap.containsKey(subfilterName)){
                    initialize(_filterMap.get(subfilterName));
                } else {
                    throw Utils.createServiceEx(500, "WB_COMPOSED_FILTER_NOT_FOUND",
                                                "Unknown filter " + subfilterName);
                }
            }
            _args = Lists.newArrayList();
            _argsRefmodes = Lists.newArrayList();
            _enums = Lists.newArrayList();
            for(String component:composed.getComponentsList()){
                _args.addAll(_filterSignatures.get(component).getArgs());
                _argsRefmodes.addAll(_filterSignatures.get(component)._argsRefmodes);
                _enums.addAll(_filterSignatures.get(component).getEnums());
            }
        }
        
        /**
         * Generates each component, then adds one rule deriving filter(id, vars) from the
         * component atoms over consecutive slices of this filter's variables, and marks the
         * predicate as derived. For example, components over types a, b, c with enum flags true,
         * false, true give _vars [x0, x2]. The first component gets [x0], the All component is
         * skipped, and the third gets [x2].
         */
        protected void generate_impl(FilterSetImplementation bs){

            ComposedFilter composed = this._filter.getComposedFilter();
            List<String> fullVars = getVars();
            List<String> augVars = getAugmentedVars();
           
            List<Expr> atoms = Lists.newArrayList();

            int i = 0;
            Expr filterPred = atom(filterName(_filter),  augVars.toArray(new String[fullVars.size()+1]));
            for(String subfilterName:composed.getComponentsList()){
                FilterSignature sub = _filterSignatures.get(subfilterName);
                sub.generate(bs);
                if(!sub.getVars().isEmpty()){
                    // The slice works because _vars lists the enum positions of all components in
                    // component order, so i counts the variables used by earlier components.
                    List<String> subVars = fullVars.subList(i, i + sub.getVars().size());
                    List<String> temp = Lists.newArrayList();
                    temp.add("id");
                    temp.addAll(subVars);
                    Atom a = atom(filterName(sub._filter),  temp.toArray(new String[subVars.size() + 1]));
                    if (subVars.size() > 0) {
                        atoms.add(a);
                    }
                }
                i = i + sub.getVars().size();
            }

            bs.add(rule(conList(filterPred), conList(atoms)));
            bs.add(pragma("lang:derivationType", filterName(_filter),"\"Derived\""));


        }
        /**
         * Splits args by each component's arity and matches every slice against its component,
         * copying the component's types into "NONE" slots and rejecting a slot that already holds
         * a different type. With args [A, B] and two one-argument components, the first matches
         * [A] and the second [B].
         */
        protected boolean match_impl(List<String> args){
            ComposedFilter f = this._filter.getComposedFilter();
            int i = 0;
            for(String subfilterName:f.getComponentsList()){
                FilterSignature sub = _filterSignatures.get(subfilterName);

                if(sub.match(args.subList(i, i + sub.getArity()))){
                    
                    for(int j = i; j < i + sub.getArity(); j++){
                        if (_args.get(j).equals("NONE")){
                            _args.set(j, sub.getArg(j-i));
                            _argsRefmodes.set(j, sub._argsRefmodes.get(j-i));
                        } else {
                            if (!_args.get(j).equals(sub.getArg(j-i))){
                                return false;
                            }
                        }
                    }
                    i += sub.getArity();
                } else {
                    return false;
                }

            }
            return true;
        }

        /**
         * Expands the composed filter into one atom per component that has variables, using the
         * same slicing as generate_impl plus the suffix and optional stage name, so
         * materializedFilterDefinition joins the components directly.
         */
        public List<Expr> filterAtoms(String suffix, String name){
            int i = 0;
            ComposedFilter composed = this._filter.getComposedFilter();
            List<String> fullVars = getVars();
            final List<Expr> result = Lists.newArrayList();
            for(String subfilterName:composed.getComponentsList()){
                FilterSignature sub = _filterSignatures.get(subfilterName);
                if(!sub.getVars().isEmpty()){
                    List<String> subVars = fullVars.subList(i, i + sub.getVars().size());
                    List<String> temp = Lists.newArrayList();
                    temp.add("id");
                    temp.addAll(Lists.transform(subVars, addSuffix(suffix)));
                    String subName = filterName(sub._filter);
                    if (name != null) {
                      subName = subName +  "@"+ name;  
                    }
                    Atom a = atom(subName, temp.toArray(new String[subVars.size() + 1]));
                    if (subVars.size() > 0) {
                        result.add(a);
                    }
                }
                i = i + sub.getVars().size();
            }
            return result;
        }


    }


    /**
     * Projects a value filter back through a function f: the filter holds x when f maps x to some
     * y in the value filter. The constructor initializes the value filter, throwing a 500 service
     * exception if it is unknown, and declares one enum argument.
     */
    private class ProjectionFilterSignature extends FilterSignature {

        public ProjectionFilterSignature(Filter f){
            super(f);
            ProjectionFilter proj = f.getProjection();
            if (_filterMap.containsKey(proj.getValueFilter())){
                initialize(_filterMap.get(proj.getValueFilter()));
            } else {
                throw Utils.createServiceEx(500, "WB_PROJECTION_FILTER_NOT_FOUND",  "Unknown filter " + proj.getValueFilter());
            }
            _args = Lists.newArrayList("NONE");
            _argsRefmodes = Lists.newArrayList("NONE");
            _enums = Lists.newArrayList(true);
        }

        /**
         * Generates the value filter first, then adds filter(id, x) <- f[x] = y, valueFilter(id,
         * y).
         */
        protected void generate_impl(FilterSetImplementation bs){
            ProjectionFilter proj = this._filter.getProjection();
            FilterSignature sub = _filterSignatures.get(proj.getValueFilter());
            String subName = proj.getValueFilter();
            _filterSignatures.get(subName).generate(bs);
            
            Atom filter = atom(filterName(this._filter), "id", "x");
            Assign pred = funAssign(proj.getFunction(), "x", "y");
            Atom subAtom = atom(filterName(sub._filter), "id", "y");
            bs.add(rule(conList(filter), conList(pred, subAtom)));
        }

        /**
         * Does not consult args; the value filter is matched against the function's value type,
         * and this filter's own type becomes the function's key type. For example, a function from
         * Person to Dept with a value filter over Dept yields a filter over Person.
         */
        protected boolean match_impl(List<String> args){
            ProjectionFilter proj = this._filter.getProjection();
            FilterSignature sub = _filterSignatures.get(proj.getValueFilter());
            
            PredicateSignature sig = _env.get(proj.getFunction());
            // The projected argument is the function's key type; its refmode value type, when it
            // has one, becomes the refmode type.
            String projectedArg = sig.getKeyArgument(0);
            String matchedArg = sig.getValueArgument(0);
            if (sub.match(Lists.newArrayList(matchedArg))) {
                if (_args.get(0).equals("NONE")) {
                    _args.set(0, projectedArg);
                    if  (_env.get(projectedArg).hasRefMode()) {
                        _argsRefmodes.set(0, 
                                     _env.get(_env.get(projectedArg).getRefModeName()).getValueArgument(0));
                    } else {
                        _argsRefmodes.set(0, projectedArg);
                    }
                } else  if (!_args.get(0).equals(projectedArg)){
                    _logger.debug("Could not match " + projectedArg + " and " + _args.get(0) + " for filter " + this._filter.getFilterName());
                    return false;
                } 
                return true;
            } else {
                _logger.debug("Cannot Match " + proj + " with " + args);
                return false;
            }
        }
    }


    /**
     * Maps a key filter forward through a function f: the filter holds y when some x in the key
     * filter has f[x] = y. The constructor initializes the key filter, throws a 500 service
     * exception if it is unknown, and declares one enum argument.
     */
    private class BackProjectionFilterSignature extends FilterSignature {

        public BackProjectionFilterSignature(Filter f) {
            super(f);
            BackProjectionFilter backProj = f.getBackProjection();
            if (_filterMap.containsKey(backProj.getKeyFilter())){
                initialize(_filterMap.get(backProj.getKeyFilter()));
            } else {
                throw Utils.createServiceEx(500, "WB_BACK_PROJECTION_FILTER_NOT_FOUND", "Unknown filter " + backProj.getKeyFilter());
            }
            _args = Lists.newArrayList("NONE");
            _argsRefmodes = Lists.newArrayList("NONE");
            _enums = Lists.newArrayList(true);
        }

        /**
         * Matches the key filter against the function's key type and takes the function's value
         * type as this filter's type. A first match fixes it, and a later one must agree. A lookup
         * that throws UncheckedExecutionException is logged and counts as no match.
         */
        protected boolean match_impl(List<String> args){
            BackProjectionFilter backProj = this._filter.getBackProjection();
            FilterSignature sub = _filterSignatures.get(backProj.getKeyFilter());
            

            try {

                PredicateSignature sig =  _env.get(backProj.getFunction());
                String projectedArg = sig.getKeyArgument(0);
                String matchedArg = sig.getValueArgument(0);
                if(sub.match(Lists.newArrayList(projectedArg))){
                    if(_args.get(0).equals("NONE")){
                        _args.set(0, matchedArg);
                        if(_env.get(matchedArg).hasRefMode()) {
                            _argsRefmodes.set(0, 
                                          _env.get(_env.get(matchedArg).getRefModeName()).getValueArgument(0));
                            
                        } else {
                            _argsRefmodes.set(0, matchedArg);
                        }
                        
                        return true;
                    } else if (_args.get(0).equals(matchedArg)){
                        return true;
                    }  else {
                        _logger.debug("Could not match " + matchedArg + " and " + _args.get(0) + " for filter "  + this._filter.getFilterName());
                        return false;
                    }
                } else {
                    return false;
                }
            } catch(UncheckedExecutionException ex){
                _logger.warn("Filter refers some unknown predicate: " + ex);
                return false;
            }
        }

        /**
         * Generates the key filter first, then adds filter(id, y) <- f[x] = y, keyFilter(id, x).
         */
        protected void generate_impl(FilterSetImplementation bs){
            BackProjectionFilter backProj = this._filter.getBackProjection();
            FilterSignature sub = _filterSignatures.get(backProj.getKeyFilter());
            String subName = backProj.getKeyFilter();
            _filterSignatures.get(subName).generate(bs);
            Atom filter = atom(filterName(this._filter), "id", "y");
            Assign pred = funAssign(backProj.getFunction(), "x", "y");
            Atom subAtom = atom(filterName(sub._filter), "id", "x");
            bs.add(rule(conList(filter), conList(pred, subAtom)));
            
        }






    }


    /**
     * Union of member filters. The constructor initializes each member and only logs, without
     * throwing, when one is unknown. It copies types, refmode types and enum flags from the first
     * member found, so _args stays null if no member exists.
     */
    private class UnionFilterSignature extends FilterSignature {

        public UnionFilterSignature(Filter f){
            super(f);
            for(String subfilterName:f.getUnion().getFiltersList()){
                if(_filterMap.containsKey(subfilterName)){
                    initialize(_filterMap.get(subfilterName));
                    FilterSignature sub = _filterSignatures.get(subfilterName);
                    _logger.debug("Union with:" + sub.getArgs());
                    if(_args==null){
                        _args = Lists.newArrayList(sub.getArgs());
                        _argsRefmodes = Lists.newArrayList(sub._argsRefmodes);
                        _enums = Lists.newArrayList(sub.getEnums());
                    }
                }else{
                    _logger.error("cannot find " + subfilterName);
                }

            }
        }

        /**
         * Every member must match the same args, otherwise the union fails. "NONE" slots take each
         * member's type in turn, while refmode types are overwritten by every member, so the last
         * member's refmode types remain.
         */
        protected boolean match_impl(List<String> args){
            for(String subfilterName:this._filter.getUnion().getFiltersList()){
                FilterSignature sub = _filterSignatures.get(subfilterName);
                if (!sub.match(args)) {
                    return false;
                }
                for(int i = 0; i < _args.size(); i++){
                    if (_args.get(i).equals("NONE")){
                        _args.set(i, sub.getArg(i));
                    }
                    _argsRefmodes.set(i, sub._argsRefmodes.get(i));
                }
            }
            return true;
        }

        /**
         * Generates each member and adds filter(id, vars) <- member(id, vars) with the union's own
         * variable names, so the members' variables must line up position for position with the
         * union's.
         */
        protected void generate_impl(FilterSetImplementation bs){
            Atom filterPred = atom(filterName(_filter), getAugmentedVars().toArray(new String[_vars.size()+1]));
            for(String subfilterName: this._filter.getUnion().getFiltersList()){
                FilterSignature sub = _filterSignatures.get(subfilterName);
                sub.generate(bs);
                Atom subPred = atom(filterName(sub._filter), getAugmentedVars().toArray(new String[_vars.size()+1]));
                bs.add(rule(conList(filterPred), conList(subPred)));
            }
        }
    }



    /**
     * Creates a signature only when none exists under the filter's name. Subclass constructors
     * call this so that subfilters are built, recursively, before they are referenced.
     */
    void initialize(Filter filter){
        if (_filterSignatures.containsKey(filter.getFilterName())){
            return;
        }
        _filterSignatures.put(filter.getFilterName(), 
                              makeSignature(filter));
    }

    /**
     * Returns the name of the filter assigned to a predicate, or null when the predicate is not
     * filtered.
     */
    public String getFilter(String entity){
        if(_predicateNameMap.containsKey(entity)){
            return _predicateNameMap.get(entity).getFilterName();
        } 
        return null;
    }

    public FilterSignature getFilterSignatureByName(String name){
        return _filterSignatures.get(name);
    }
        

    /**
     * Indexes the spec's filters and builds every signature. It then walks the filtered
     * predicates, skipping those the environment cannot resolve or that should not be refreshed,
     * and matches each remaining one's key types against its filter. An unknown filter or a failed
     * match throws a 500 service exception, so a constructed instance has matched signatures for
     * every non-skipped predicate.
     */
    public FilterLogicGenerator(Workbook wb, Environment env, String id)
    {
        _env = env;
        _wb = wb;
        _spec = _wb.getDataAccess();
        _id = id;
        _filterMap = new HashMap<String, Filter>();
        _filterSignatures = new HashMap<String,FilterSignature>();
        for(Filter f:_spec.getFiltersList()){
            if (_filterMap.containsKey(f.getFilterName())){
                throw Utils.createServiceEx(500, "WB_CONFLICTING_FILTERS", "More than one filter named " + f.getFilterName());
            }
            _filterMap.put(f.getFilterName(), f);
        }
        // Runs after all names are known in _filterMap, since building a composed, projection,
        // union or back-projection signature looks up its subfilters there.
        for(Filter f:_spec.getFiltersList()){
                _filterSignatures.put(f.getFilterName(), makeSignature(f));
        }

        List<String> allFilteredPreds = Lists.newArrayList();
        for (FilteredPredicate fp : _spec.getFilteredPredicatesList()) {
            allFilteredPreds.add(fp.getPredicateName());   
        }

        for (FilteredPredicate p : _spec.getFilteredPredicatesList()){
            _predicateNameMap.put(p.getPredicateName(), p);
            List<String> keyTypes = Lists.newArrayList();
            PredicateSignature sig =  null;
            try {
                sig = _env.get(p.getPredicateName());
            } catch(RuntimeException ex){
                _logger.debug("Skipping " + p.getPredicateName() + ": " + ex);
                _skipped.add(p.getPredicateName());
                continue;
            }   
            // The skip-not-derived flag applies only when it is both present and true in the
            // workbook.
            if(!FilterLogicGeneratorFacade.shouldBeRefreshed(sig, _wb.hasSkipNotDerived() && _wb.getSkipNotDerived())){
                _logger.debug("Skipping " + p.getPredicateName() + ": " + sig.getDerivationType());
                _skipped.add(p.getPredicateName());
                continue;
            }
            
            // Only the first getKeyArity arguments are matched, so a functional predicate's value
            // type never reaches its filter.
            for(int i = 0; i < sig.getKeyArity(); i++){
                keyTypes.add(sig.getArgument(i));
            }
            if (!_filterSignatures.containsKey(p.getFilterName())){
                throw 
                  Utils.createServiceEx(500, "WB_FILTER_NOT_FOUND", 
                                        "could not find filter " + p.getFilterName());
            }
            if (!_filterSignatures.get(p.getFilterName()).match(keyTypes)) {
                    throw Utils.createServiceEx(500, "WB_FILTER_MATCH_NOT_FOUND", 
                                                "Could not match " + p.getPredicateName());
                }

        }
    }
                    
    /**
     * Maps a filtered predicate to its filtered copy's name and returns any other name unchanged.
     */
    public String filteredName(String name){
        if(_predicateNameMap.containsKey(name)){
            return filteredPredName(_predicateNameMap.get(name));
        } else {
            return name;
        }
    }
	

    
    /**
     * Renders the active clauses for this instance as Datalog text, adding to bs along the way.
     */
    public String buildActiveBlock(FilterSetImplementation bs)
    {
        return new DatalogEnv(generateActiveClauses(bs).getClauses()).toString();
    }	

    /**
     * Declares, for each entity in reftypes whose predicate arity is not 1, a temporary predicate
     * over string-like reference values. Each position is typed by the argument type, or by the
     * second argument of the argument's refmode predicate when it has one, and is marked as a
     * pulse. For example, E(A, B) where A has a refmode over string gives tmp(r0, r1) ->
     * string(r0), B(r1). It returns an active AddBlock command named hier_tmp_decls_ plus _id, or
     * null when no entity qualifies.
     */
    public Command createHierTmpDecls(Map<String, String> reftypes){
        List<Clause> clauses = Lists.newArrayList();
        Map<String, String> tmpNameMap = new HashMap<String, String>();
        for (String entity : reftypes.keySet()) {
            PredicateSignature sig = _env.get(entity);
            if (sig.getArity() == 1) continue;
            final String tmpName = Utils.tmpHierPredName(entity, _id);
            tmpNameMap.put(entity, tmpName);
            List<String> vars = Lists.newArrayList();
            List<String> vars1 = Lists.newArrayList();
            
            List<Expr> body = Lists.newArrayList();
            List<Expr> prevAssignsPulse = Lists.newArrayList();
            for(int i = 0; i < sig.getArity(); i++){
                String arg = sig.getArgument(i);
                PredicateSignature argSig = _env.get(arg);
                if(argSig.hasRefMode()){
                    PredicateSignature refsig = _env.get(argSig.getRefModeName());
                    arg = refsig.getArgument(1);
                }
                String v = "r" + i;
                vars.add(v);
                body.add(atom(arg, var(v)));
               
                String v1 = "e" + i;
                vars1.add( v1);
                if(argSig.hasRefMode()){
                    prevAssignsPulse.add(funAssign(argSig.getRefModeName() + "@previous", v1, v));
                } else {
                    prevAssignsPulse.add(assign(var(v1), var(v)));
                } 
                
            }
            clauses.add(constraint(atom(tmpName,  stringToExprList(vars)), conList(body)));
            clauses.add(pulsePredicate(tmpName));
        }
        String decls ="// Declarations\n";

        Command result = null;
        if (!clauses.isEmpty()) {
            DatalogEnv env = new DatalogEnv(list(clauses).getClauses());
            decls  = decls + env.toString();
            result = Command
                       .newBuilder()
                       .setAddBlock(
                                     AddBlock
                                       .newBuilder()
                                       .setActive(true)
                                       .setBlockName("hier_tmp_decls_" + _id)
                                       .setLogic(
                                                 ByteString.copyFrom(env.toString().getBytes())))
                       .build();
                        
        } 
                      
        return result;
    
    }
    
    /**
     * For each predicate it adds rules that insert into its temporary pulse predicate the
     * reference values of previous-stage tuples. Variables e_i hold entity values and r_i their
     * refmode values, or equal e_i when there is no refmode. Arguments listed in reftypes are
     * restricted to the mapped predicate. Further rules cover key combinations with no previous
     * tuple and, for non-primitive value types, values no key maps to.
     */
    public List<Clause> createHierTmpPulseBlock(List<PredicateSignature> preds, Map<String, String> reftypes){
        List<Clause> result = Lists.newArrayList();
        Map<String, String> tmpNameMap = new HashMap<String, String>();
        for(PredicateSignature pred:preds){
                String entity = pred.getQualifiedName();


                String tmpName = Utils.tmpHierPredName(entity, _id);
                tmpNameMap.put(entity, tmpName);
                List<String> vars = Lists.newArrayList();
                List<String> vars1 = Lists.newArrayList();
                
                List<Expr> prevAssignsPulse = Lists.newArrayList();
                List<Expr> body = Lists.newArrayList();
                for(int i = 0; i < pred.getArity(); i++){
                    String arg = pred.getArgument(i);
                    PredicateSignature sig = _env.get(arg);
                    String v = "r" + i;
                    vars.add(v);
                    
                    String v1 = "e" + i;
                    vars1.add( v1);

                    // prevAssignsPulse holds one link per argument, so its last element belongs to
                    // the value position of a functional predicate; the later rules rely on that
                    // order.
                    if(sig.hasRefMode()){
                        prevAssignsPulse.add(funAssign(sig.getRefModeName() + "@previous", v1, v));
                    } else {
                        prevAssignsPulse.add(assign(var(v1), var(v)));
                    }                
					
                    if (reftypes.containsKey(arg)){
                        body.add(atom(reftypes.get(arg),  var(v1)));    
                    }
                    
                }
                Atom pulse = atom(tmpName, stringToExprList(vars));
                List<Expr> body1 = Lists.newArrayList();
                body1.addAll(prevAssignsPulse);
                String[] varsArr1 = vars1.toArray(new String[vars1.size()]);
                body1.addAll(body);
        
                // A relation is matched as an atom over all e_i; a functional predicate passes the
                // same variables, with the last one as the value.
                if(pred.getValueArity() == 0){
                    body1.add(atom(entity + "@previous", stringToExprList(vars1)));
                } else {
                    body1.add(funAssign(entity + "@previous", varsArr1));
                }
             
                result.add(rule(conList(insert(pulse)), conList(body1)));
                // Without a default value, this also pulses combinations absent from the previous
                // stage. For a relation it negates the atom over every e_i. For a function it
                // negates any value for the keys, drops the value's link, and binds the value's
                // reference variable to the literal "".
                if(!pred.hasDefaultValue()){
                    List<Expr> body3 = Lists.newArrayList();
                    for(int i = 0; i < pred.getKeyArity(); i++){
                        String arg = pred.getArgument(i);
                        if(reftypes.containsKey(arg)){
                            body3.add(atom(reftypes.get(arg),  var("e" + i)));  
                        }  
                    }
                    List<Expr> body2 = Lists.newArrayList();
                    if (pred.getValueArity() == 0) {
                        body2.addAll(prevAssignsPulse);
                        body2.addAll(body3);
                        body2.add(atom("!" + entity + "@previous", stringToExprList(vars1)));
                        result.add(rule(conList(insert(pulse)), conList(body2)));
                    } else {
                        String lastVar = vars.get(vars.size()-1);
                        // The identity transform just copies varsArr1, so replacing the last entry
                        // with "_" below does not alter varsArr1.
                        String[] collectVars = Lists.transform(Lists.newArrayList(varsArr1), new Function<String, String>(){public String apply(String v){return v;}}).toArray(new String[varsArr1.length]);

                        collectVars[collectVars.length-1]="_";
                        List<Expr> prevAssignsPulse2 = Lists.newArrayList();
                        for(int i = 0; i < prevAssignsPulse.size()-1; i++){
                            prevAssignsPulse2.add(prevAssignsPulse.get(i));
                        }
                        body2.addAll(prevAssignsPulse2);
                        body2.addAll(body3);
                        body2.add(funAssign("!" + entity + "@previous", collectVars));
                        body2.add(assign(var(lastVar), var("\"\"")));
                        result.add(rule(conList(insert(pulse)), conList(body2)));
                    }
                
                
                        
                }


                // Only a single value whose type is not primitive gets the extra rule; a primitive
                // or absent value type leaves valueType null.
                String valueType = null;

                if(pred.getValueArity()==1){
                    valueType = pred.getValueArgument(0);
                    if(TypeCheckSupport.isPrimitive(valueType)){
                        valueType= null;
                   }

                }

                
                // Pulses values that no key maps to: keys become "_" in the negated lookup and
                // their reference variables are bound to "". The value's own link and its reftypes
                // restriction are kept. For P[A, B] = C, key arity 2 makes e2 the value variable.
                if (valueType != null){
                    List<Expr> body4 = Lists.newArrayList();
                    String[] collectVars1 = Lists.transform(Lists.newArrayList(varsArr1), new Function<String, String>(){public String apply(String v){return v;}}).toArray(new String[varsArr1.length]);

                    for(int i = 0; i < collectVars1.length-1; i++){
                        collectVars1[i]="_";
                    }                
                    collectVars1[collectVars1.length-1] = varsArr1[varsArr1.length-1]; 
                    
                    body4.add(prevAssignsPulse.get(prevAssignsPulse.size()-1));
                    List<Expr> body5 = Lists.newArrayList();
                    
                    if(reftypes.containsKey(valueType)){
                        body5.add(atom(reftypes.get(valueType),  var("e" + pred.getKeyArity())));  
                    }
                    
                    body4.addAll(body5);

                    body4.add(funAssign("!" + entity + "@previous", collectVars1));
                    for(int i = 0; i < vars.size()-1; i++){
                        body4.add(assign(var(vars.get(i)), var("\"\"")));
                    }
                    result.add(rule(conList(insert(pulse)), conList(body4)));
                }
        }
        return result;
    }


	/**
	 * Wraps each name as a variable expression, keeping the order.
	 */
	private List<Expr> stringToExprList(List<String> strs) {
		List<Expr> exprs = Lists.newArrayList();
		for(String str: strs) {
			exprs.add(var(str));
		}
		return exprs;
	}
    
    /**
     * Validates the generated clauses through the environment before rendering them; a skipped
     * predicate yields an empty block.
     */
    public String buildPassiveBlock(FilteredPredicate p, PredicateSignatureBundle bundle)
    {
        DatalogEnv env =  new DatalogEnv(generatePassiveBlockFiltered(p, bundle).getClauses()); 
        env.validateEnv();
        return env.toString();
    }

    /**
     * Collects each bundle's active disjunction clauses, then, for every entity in the request,
     * declares a shadow pulse predicate over that entity's refmode value type.
     */
    public ClauseList buildActiveBlock(PredicateSignatureBundler bundler, ACommitRefreshRequest req) {
        final List<Clause> clauses = Lists.newArrayList();
        for(PredicateSignatureBundle bundle:bundler.getBundles()){
            clauses.addAll(generateActiveBlock(bundle));
        }
        for (String t : req.getEntities()) {
            PredicateSignature sig = _env.get(t);
            clauses.add(constraint(atom(shadowEntityName(sig.getQualifiedName()), "x"))
                .implies(atom(_env.get(sig.getRefModeName()).getValueArgument(0), "x")));
            clauses.add(pulsePredicate(shadowEntityName(sig.getQualifiedName())));
        }
        return list(clauses);
    }

    /**
     * Generate the name of the pulse predicate for a shadowed entity.
     */
    public static String shadowEntityName(String t) {
        // For example, an entity named a:b gives lb:web:workbooks:shadow:a:b.
        return "lb:web:workbooks:shadow:" + t;
    }

    
    /**
     * For example, predicate p with id 7 gives p__filtered__7.
     */
    public String filteredPredName(FilteredPredicate p) {
        return p.getPredicateName() + "__filtered__" + _id;
    }

    
    /**
     * Builds "filter_", the id, the filter type's constant name and the filter name, joined by
     * underscores. Letters, digits and underscores are kept, characters in specialChars are
     * replaced, and all others are dropped. For example, a filter name "a-b c" becomes "aminusb_c"
     * at the end of the result.
     */
    public String filterName(Filter f) {
        StringBuffer result = new StringBuffer();

		for (char c : ("filter_" + _id + "_" + f.getFilterType().name() + "_" + f.getFilterName()).toCharArray()) {
			if (Character.isDigit(c) || Character.isAlphabetic(c) || c == '_') {
				result.append(c);
			} else {
				if (specialChars.containsKey(c)) {
					result.append(specialChars.get(c));
				}
			}

		}
        return result.toString();
    }

    public String filterMapPred(){
        return FILTERMAP + _id;
    }

    public String initPred(){
        return "initFilters_" + _id;
    }


    /**
     * Maps each non-skipped filtered predicate to its filter's predicate name. The map is built
     * once, so it reflects _skipped as it was on the first call, and it returns null for skipped
     * or unknown predicates.
     */
    public String getActiveFilterName(String predName){
        if (null == _activeFilterMap) {
            _activeFilterMap = new HashMap<String,  String>();
            for (FilteredPredicate p : _spec.getFilteredPredicatesList()){
                if (!_skipped.contains(p.getPredicateName())) {
                    FilterSignature f = _filterSignatures.get(p.getFilterName());
                    _activeFilterMap.put(p.getPredicateName(), f.getActiveFilterName());
                }
            }
        }
        return _activeFilterMap.get(predName);
    }

	
    /**
     * Starts with the declaration of the filter-map predicate over three strings, generates the
     * filter of every non-skipped filtered predicate into bs, and appends all clauses bs holds.
     * Clauses added to bs before this call are included as well.
     */
    private ClauseList generateActiveClauses(FilterSetImplementation bs) {
        List<Clause> clauses = Lists.newArrayList();
        Clause filterMap =
          constraint(atom(filterMapPred(), "predname", "blockname", "headers"))
            .implies(conList(atom("string", "predname"),
                             atom("string", "blockname"),
                             atom("string", "headers")
            ));
        clauses.add(filterMap);
        for (FilteredPredicate p : _spec.getFilteredPredicatesList()){
            if (_skipped.contains(p.getPredicateName())) {
                continue;
            }
            PredicateSignature entitySig =  _env.get(p.getPredicateName());
            List<Expr> body = Lists.newArrayList();
            List<String> vars  = Lists.newArrayList();
            FilterSignature sig = _filterSignatures.get(p.getFilterName());
            for(String type:sig.getArgs()){
                String v = "x" + vars.size();
                vars.add(v);
                String t = type;
                if (System.getenv().containsKey("COMPAT310")) {
                    if (t.equals("int")) {
                        t = "int[64]";
                    }
                    if (t.equals("float")) {
                        t = "float[64]";
                    }
                }
                body.add(atom(t, v));
            }
          
            Expr filteredAtom = atom(filteredPredName(p), vars.toArray(new String[vars.size()]));
            if (entitySig.hasValue()){
                String valVar = "x" + vars.size();

                filteredAtom =
                  funAssignWithVal(filteredPredName(p), vars.toArray(new String[vars.size()]), valVar);
                  String t = entitySig.getValueArgument(0);
                  if(System.getenv().containsKey("COMPAT310")){
                      if (t.equals("int")) {
                          t = "int[64]";
                      }
                      if (t.equals("float")) {
                          t = "float[64]";
                      }
                  }
                  body.add(atom(t, valVar));
            }

            // Generation is idempotent per bs, so predicates sharing a filter emit its clauses
            // once.
            sig.generate(bs);


        }
        
        clauses.addAll(bs.getClauses());

        _logger.debug("Clauses:" + clauses);
        return list(clauses);
    }
    
    
    /**
     * Returns an empty list for a skipped predicate; otherwise it returns the trigger rule only.
     */
    private ClauseList generatePassiveBlockFiltered(FilteredPredicate p, 
                                                    PredicateSignatureBundle bundle)
    {

        List<Clause> clauses = Lists.newArrayList();
        if (_skipped.contains(p.getPredicateName())){
            return list(clauses);
        }
        clauses.addAll(generateTriggerBlockFiltered(p, bundle));

        return list(clauses);
    }

    
    /**
     * Unfiltered predicates take the bundle's own pulse clauses instead of a trigger rule.
     */
    private ClauseList generatePassiveBlock(String entityName, 
                                            PredicateSignatureBundle bundle)
    {
        List<Clause> clauses = Lists.newArrayList();
        if (_skipped.contains(entityName)){
            return list(clauses);
        }
        clauses.addAll(bundle.pulseBundle(_env.get(entityName)));
        return list(clauses);
    }



	/**
	 * Builds one rule that inserts into the bundle's pulse predicate the key tuples of the
	 * filtered predicate that fall inside the filter. The body reads the predicate over the
	 * filter's per-position variables. When the filter has variables it adds the filter's pulse
	 * over their ref variables and the previous-stage refmode links. A default-valued predicate
	 * also requires a value different from the default.
	 */
	List<Clause> generateTriggerBlockFiltered(FilteredPredicate p, PredicateSignatureBundle bundle) {
        final List<Clause> clauses = Lists.newArrayList();
	  
        FilterSignature sig =
                _filterSignatures.get(p.getFilterName());

        List<Expr> bodyAtoms = Lists.newArrayList();

        List<String> pulseVars = Lists.newArrayList();
        pulseVars.addAll(sig.getAllVars());
        List<String> pulseVars1 = Lists.newArrayList();
        pulseVars1.addAll(sig.getAllVars());



        // Reorder the variables into the bundle's argument order.
        List<Integer> perm  = bundle.getPermutation(_env.get(p.getPredicateName()));
        // Entry i moves to position perm[i]: with perm [1, 0] and variables [x0, x1], the head
        // gets [x1, x0]. The head copy is taken before any value variable is added, so the bundle
        // atom holds keys only.
        int i = 0;
        for(Integer x:perm){
            pulseVars1.set(x, pulseVars.get(i));
            i++;
        }
    
        
        PredicateSignature predSig = _env.get(p.getPredicateName());
        // A default-valued predicate names its value so that it can be compared with the default
        // below; any other value is matched by the wildcard.
        if (predSig.hasValue()) {
            if (predSig.hasDefaultValue()){
                pulseVars.add("x" + pulseVars.size());
            }else {
                pulseVars.add("_");
            }
        }
        
        
        
        bodyAtoms.add(atom(p.getPredicateName(), pulseVars.toArray(new String[pulseVars.size()])));

    // The filter's variables are drawn from the same x-numbered names as getAllVars, so the pulse
    // atom joins the predicate atom on the enum positions.
    if(sig.getVars().size() > 0){
        List<String> refVars= Lists.transform(sig.getVars(), sig.addRef());
        Atom pulse = atom("pulse_" + filterName(sig._filter), refVars.toArray(new String[sig.getVars().size()]));
        bodyAtoms.add(insert(pulse));

        
        Boolean prev = true;
        bodyAtoms.addAll(sig.translateToRefmodes(sig.getVars(), sig.getArgs(), sig.getEnums(), prev));
    }
        if (predSig.hasDefaultValue()){
            Literal defaultValue = literal(predSig.getDefaultValue());
            // String defaults are built with stringLiteral so that they appear quoted; other kinds
            // use literal.
            if(predSig.getDefaultValueConstant().getKind() == Kind.STRING) {
               defaultValue = stringLiteral(predSig.getDefaultValue());  
            }
            bodyAtoms.add(op(var("x" + (pulseVars.size()-1)), Operator.NE, defaultValue));
        } else {
            
            _logger.debug("no default value for " + predSig);
        }
            
        clauses.add(rule(conList(insert(atom(bundle.getName(), pulseVars1.toArray(new String[pulseVars1.size()])))), conList(bodyAtoms)));
        return clauses;
    }

    /**
     * Turns off the compiler's UPDATE_DEFAULTVALUE warning and error for the block, then adds the
     * retraction rule for the predicate.
     */
    public List<Clause> buildCommitBlock(PredicateSignature predSig, ACommitRefreshRequest request) {
        final List<Clause> clauses = Lists.newArrayList();
        Clause pragma = pragma("lang:compiler:warning:UPDATE_DEFAULTVALUE", null, "false");

        clauses.add(pragma);
        pragma = pragma("lang:compiler:error:UPDATE_DEFAULTVALUE", null, "false");
        clauses.add(pragma);
        clauses.add(retractPred(predSig, request));
        return clauses;
    }
    
    /**
     * Adds the filtered trigger rule for each predicate of the bundle that has a filter entry, and
     * the plain pulse clauses for the rest. It ends with the bundle's passive disjunction, which
     * is given every filtered predicate name, skipped ones included.
     */
    public ClauseList buildPassiveBlock(PredicateSignatureBundle bundle, final String blockName)
    {
        List<Clause> clauses = Lists.newArrayList();
        for(PredicateSignature entitySig:bundle.getPredicates()){
            if(_predicateNameMap.containsKey(entitySig.getQualifiedName())){
                clauses.addAll(generatePassiveBlockFiltered(_predicateNameMap.get(entitySig.getQualifiedName()), bundle).getClauses());
            } else {
                clauses.addAll(generatePassiveBlock(entitySig.getQualifiedName(), bundle).getClauses());
            }
        }

        clauses.addAll(bundle.disjunctionPassive(blockName, Lists.newArrayList(_predicateNameMap.keySet()), _id).getClauses());
        return list(clauses);
    }

    
    /**
     * Passes every filtered predicate name, skipped ones included, to the bundle's active
     * disjunction.
     */
    private List<Clause> generateActiveBlock(PredicateSignatureBundle p) {
        final List<Clause> result = Lists.newArrayList();
        result.addAll(p.disjunctionActive(Lists.newArrayList(_predicateNameMap.keySet())).getClauses());
        return result;
    }

    
    /**
     * Only filters already generated into filterImpl and having variables get pulse rules. The
     * iteration order follows the HashMap, so clause order is unspecified.
     */
    public List<Clause> pulseFilters(FilterSetImplementation filterImpl){
        final List<Clause> allClauses = Lists.newArrayList();
        for (String fName:_filterSignatures.keySet()){
            FilterSignature sig = _filterSignatures.get(fName);
            if(filterImpl.hasFilter(fName)){
                if(sig.getVars().size() > 0){
                    allClauses.addAll(sig.pulseFilter());
                }
            }
        }
        return allClauses;
    }


    /**
     * Retracts a predicate's facts that existed in the previous stage and were not inserted again.
     * A default-valued function is instead retracted wherever its previous value is not the
     * default. A filtered predicate's body also carries its filter's retraction fragment. A
     * non-entity also requires each entity-typed key, and an entity value, to be either inserted
     * or shadow-pulsed through its previous refmode value.
     */
    public Clause retractPred(PredicateSignature p, ACommitRefreshRequest req){

        List<Expr> vars = Lists.newArrayList(); 
        String entityName = p.getQualifiedName();
        List<Expr> body = Lists.newArrayList();
        for (int i = 0; i < p.getKeyArity(); i++) {
            vars.add(var("x" + i));   
        }
        Delta fact;
        if (p.hasDefaultValue()) {
            Literal defaultValue = literal(p.getDefaultValue());
            if (p.getDefaultValueConstant().getKind() == Kind.STRING) {
               defaultValue = stringLiteral(p.getDefaultValue());
            }
            // Rule for default values
            // retract(p[xi]=_) <- p@prev[xi] = v, v != defaultValue.
            
            fact = delete(assign(fun(entityName, vars), literal("_")));
            // Binds the previous value to v so that it can be tested against the default.
            body.add(assign(fun(entityName + "@prev", vars), var("v")));
            body.add(not(op(var("v"), Operator.EQ, defaultValue)));
        } else if (p.hasValue()){
            // Rule for pred[..] = v
            // retract(p[xi]=_) <- p@prev[xi] = _ , !+p[xi]=_.
            fact = delete(assign(fun(entityName, vars), literal("_")));
            body.add(assign(fun(entityName + "@prev", vars), literal("_")));
            body.add(not(insert(assign(fun(entityName, vars), literal("_")))));            
        }else {
            // Rule for relational facts
            // retract(p(xi)) <- p@prev(xi), !+p(xi).
            fact = delete(atom(entityName, vars));
            body.add(atom(entityName + "@prev", vars));
            body.add(not(insert(atom(entityName, vars))));            
        }

        // Retract from the filtered predicate if necessary.
        if(_predicateNameMap.containsKey(entityName)){
            FilterSignature sig =
                _filterSignatures.get(_predicateNameMap.get(entityName).getFilterName());
            body.addAll(sig.filterRetraction(true));
        }
        // Entity predicates skip the linking step, so only facts over entity keys or values are
        // tied to their entities here.
        if(!p.isEntity()){    
            // Linking logic.  
            // If referencing entities are retracted, retract this fact as well.
            for (int i = 0; i < p.getKeyArity(); i++) {
                String t = p.getKeyArgument(i);
                PredicateSignature typesig =  _env.get(t);
                if (typesig.isEntity()) {
                    // Entity types listed in the request's _accumulated, and entity types without
                    // a refmode, are linked through their insertion; the others go through the
                    // previous refmode value and the shadow pulse.
                    if (req._accumulated.contains(t) || !typesig.hasRefMode()) {
                        //v(v2), +v(v2)
                        body.add(insert(atom(t, vars.get(i))));
                    } else {
                        //ev(rv2) <- v@prev
                        body.add(funAssign(_env.get(t).getRefModeName() + "@prev", vars.get(i).toString(), vars.get(i) + "_ref"));
                        body.add(insert(atom(shadowEntityName(t), vars.get(i) + "_ref")));
                    }
                }
            }
            // For entity value facts add retraction of value.
            if (p.hasValue()){
              String t = p.getValueArgument(0);
              if (_env.get(t).isEntity()){
                //v@prev(ri, v)
                int length = p.getKeyArity();
                // The value variable follows the keys, so for key arity 2 it is x2, with x2_ref
                // its refmode value.
                String r = "x" + vars.size();
                if (req._accumulated.contains(t)) { 
                    body.add(insert(atom(t, r)));
                } else {
                    String rv = r + "_ref";
                    body.add(funAssign(_env.get(t).getRefModeName() + "@prev", r, rv));
                    body.add(insert(atom(shadowEntityName(t), rv)));
                }
              }
            }
        }
        return rule(conList(fact), conList(body));
        
    }
    

}
