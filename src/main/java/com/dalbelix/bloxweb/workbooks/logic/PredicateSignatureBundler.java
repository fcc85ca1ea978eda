/*
 * Groups predicate signatures into bundles so that many predicates sharing key types and filter
 * can be handled through one generated pulse predicate per bundle. The constructor sorts each
 * signature into a map keyed by key-type list and filter text, starting a fresh bundle once the
 * current one has grown past MAX_SIZE. Signatures with no value, no keys, or a non-primitive value
 * type each get a bundle of their own. Each bundle then yields, per member predicate, a rule
 * inserting into the bundle predicate, plus a declaration of that predicate over the canonical key
 * types.
 */
package com.dalbelix.bloxweb.workbooks.logic;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.bloxweb.workbooks.Utils;
import com.dalbelix.bloxweb.workbooks.WorkbooksContext;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;
import com.dalbelix.generator.simple.DatalogBuilder;
import com.dalbelix.generator.simple.ast.Atom;
import com.dalbelix.generator.simple.ast.BinaryOp;
import com.dalbelix.generator.simple.ast.Clause;
import com.dalbelix.generator.simple.ast.ClauseList;
import com.dalbelix.generator.simple.ast.Expr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bundles together predicates that can be updated in a single pulse invocation
 * by making dummy predicates with the same key arity.
 * Predicates are bundled if they have the same key types and filter, and a
 * primitive value type.
 */
public class PredicateSignatureBundler {

    public class BundleIdentifier {
        private final List<String> _keys;
        private final String _filter;
        BundleIdentifier(List<String> keys, String filter) {
            // The key list is copied because the constructor later appends a marker to the same
            // list it passed in, and the canonical keys must not change.
            _keys = new ArrayList<String>(keys);
            _filter = filter;
        }

        @Override
        public String toString() {
            // This string is the grouping map key, e.g. keys [sku, week] with filter f give "[sku,
            // week]/f"; identifiers group together only when this text matches.
            return _keys + "/" + _filter;
        }
        public List<String> getKeys() {
            return _keys;
        }
    }

    private static Logger _logger = SystemDLogger.getLogger("PredicateSignatureBundler");
    private List<PredicateSignature> _predicates;

    public static class PredicateSignatureBundle {
        private final BundleIdentifier _canonical;
        private final List<PredicateSignature> _predicates = Lists.newArrayList();
        private final String _name;
        private final boolean _forceKeyOrdering;

        public PredicateSignatureBundle(BundleIdentifier canonical, boolean forceKeyOrdering) {
            _canonical = canonical;
            _name = "bundle_" + Utils.randomString();
            _forceKeyOrdering = forceKeyOrdering;
       }

        public void addPredicateSignature(PredicateSignature predicate) {
            _logger.debug("adding " + predicate);
            _predicates.add(predicate);
        }

        public String getName() {
            return _name;
        }

        public String getForceKeyOrderName() {
            // The prefix is joined straight to the bundle name with no separator.
            return "pragma_force_key_ordering" + _name;
        }

        public BundleIdentifier getCanonical() {
            return _canonical;
        }

        public List<PredicateSignature> getPredicates() {
            return _predicates;
        }

        /**
         * Maps each key position of the predicate to the first unused canonical index of the same
         * type, so repeated types get separate slots. E.g. keys [store, sku] against canonical
         * [sku, store] give [1, 0], and [sku, sku] against [sku, sku] give [0, 1]. Returns null
         * when a key finds no free match or the arities differ.
         */
        public List<Integer> getPermutation(PredicateSignature predicate) {
            List<Integer> permutation = Lists.newArrayList();
            int keyArity = predicate.getKeyArity();
            for (int i = 0 ; i < keyArity ; i++) {
                String key = predicate.getKeyArgument(i);
                List<String> canonicalKeys = _canonical.getKeys();
                boolean found = false;
                for (int j = 0 ; j < canonicalKeys.size() ; j++) {
                    String canonicalKey = canonicalKeys.get(j);
                    if (key.equals(canonicalKey) && !permutation.contains(j)) {
                        if (!found) {
                            permutation.add(j);
                            found = true;
                        }
                    }
                }
                if (!found) {
                    return null;
                }
            }
            if (permutation.size() != _canonical.getKeys().size()) {
                return null;
            }
            return permutation;
        }


        // dummy
        public ClauseList disjunctionPassive(String name, List<String> types, String filter) {
            return DatalogBuilder.list(Lists.newArrayList());
        }

        public List<Clause> pulseBundle(PredicateSignature predicate)
        {
            List<Clause> clauses = Lists.newArrayList();
            List<Expr> conjuncts = Lists.newArrayList();

            String predicateName = predicate.getQualifiedName();

            List<String> vars = Lists.newArrayList();

            List<Integer> permutation = getPermutation(predicate);
            // Variables follow the canonical index, so keys [store, sku] with permutation [1, 0]
            // give pred(x1, x0) while the head is bundle(x0, x1), lining up equal types.
            for (int index : permutation) {
                vars.add("x" + index);
            }

            // With a default value, only keys whose value differs from it enter the bundle; string
            // values compare against a string literal, other types against a plain literal.
            // Without a default, any value matches the wildcard.
            if (predicate.hasValue()) {
                if (predicate.hasDefaultValue()) {
                    vars.add("v");

                    if (predicate.getValueArgument(0).equals("string")) {
                        conjuncts.add(DatalogBuilder.op(DatalogBuilder.var("v"), BinaryOp.Operator.NE, DatalogBuilder.stringLiteral(predicate.getDefaultValue())));
                    } else {
                        conjuncts.add(DatalogBuilder.op(DatalogBuilder.var("v"), BinaryOp.Operator.NE, DatalogBuilder.literal(predicate.getDefaultValue())));
                    }
                } else {
                    vars.add("_");
                }
            }
            conjuncts.add(DatalogBuilder.atom(predicateName, vars.toArray(new String[vars.size()])));
            clauses.add(DatalogBuilder.rule(DatalogBuilder.conList(DatalogBuilder.insert(declHead())),
                    DatalogBuilder.conList(conjuncts, new Expr[] {})));

            return clauses;
        }

        public Atom declHead() {
            return declHead(_name);
        }

        /**
         * Builds name(x0, ..., xn-1) over the canonical key count, matching the variables
         * pulseBundle uses.
         */
        public Atom declHead(String name) {
            List<String> vars = Lists.newArrayList();
            int canonicalKeyArity = _canonical.getKeys().size();
            for (int i = 0 ; i < canonicalKeyArity ; i++) {
                vars.add("x" + i);
            }

            return DatalogBuilder.atom(name, vars.toArray(new String[canonicalKeyArity]));
        }

        public ClauseList disjunctionActive(List<String> types) {
            List<Clause> clauses = Lists.newArrayList();
            int i = 0;
            List<Expr> conjuncts = Lists.newArrayList();
            for (String key : _canonical.getKeys()) {
                String keyType = key;
                // Add [64] type if 3.10 compatibility
                if (System.getenv().containsKey("COMPAT310")) {
                    if (keyType.equals("int")) {
                        keyType = "int[64]";
                    }
                    if (keyType.equals("float")) {
                        keyType = "float[64]";
                    }
                }
                conjuncts.add(DatalogBuilder.atom(keyType, "x" + (i++)));
            }
            clauses.add(DatalogBuilder.pulsePredicate(_name));
            clauses.add(DatalogBuilder.constraint(declHead()).implies(conjuncts));
            if (_forceKeyOrdering) {
                clauses.add(DatalogBuilder.constraint(declHead(getForceKeyOrderName())).implies(conjuncts));
            }
            return DatalogBuilder.list(clauses);
        }
    }

    /**
     * Because the overflow check uses greater-than, a bundle takes MAX_SIZE + 1 predicates, 51,
     * before the next one starts.
     */
    private static int MAX_SIZE = 50;
    /**
     * Value types outside this set count as complex, and such predicates are never bundled with
     * others.
     */
    private static Set<String> _primitiveTypes = Sets.newHashSet();
    static {
        _primitiveTypes.add("int");
        _primitiveTypes.add("string");
        _primitiveTypes.add("float");
        _primitiveTypes.add("boolean");
        _primitiveTypes.add("datetime");
        _primitiveTypes.add("decimal");
    }
    private Map<String, List<PredicateSignatureBundle>> _batchMap = Maps.newHashMap();

    public PredicateSignatureBundler(List<PredicateSignature> predicates,
                                     WorkbooksContext context,
                                     FilterLogicGenerator filterGenerator) {

        // The logger is static and shared with the nested bundle class, so switching it to DEBUG
        // affects all later logging there.
        if (context.getDebug()) {
            _logger.setLevel("DEBUG");
        }

        _predicates = predicates;
        boolean forceKeyOrdering = context.isForceKeyOrdering();
        for (PredicateSignature predicate : _predicates) {
            _logger.debug("adding " + predicate);
            List<String> keys = Lists.newArrayList();
            for (int i = 0 ; i < predicate.getKeyArity() ; i++) {
                keys.add(predicate.getKeyArgument(i));
            }
            BundleIdentifier bundleId = new BundleIdentifier(keys, filterGenerator.getFilter(predicate.getQualifiedName()));

            boolean isComplex = false;
            if (predicate.hasValue()) {
                isComplex = !_primitiveTypes.contains(predicate.getValueArgument(0));

            }
            // Predicates with no value, no keys, or a complex value get their own bundle;
            // appending the qualified name plus a dash to the grouping key keeps them apart from
            // shared groups, while the bundle keeps the unmodified keys.
            if (!predicate.hasValue() || predicate.getKeyArity() == 0 || isComplex) {
                // all unbundled - bundle size 1
                PredicateSignatureBundle bundle = new PredicateSignatureBundle(bundleId, forceKeyOrdering);
                // Distinguish ourselves from other batches
                keys.add(predicate.getQualifiedName() + "-");
                bundleId = new BundleIdentifier(keys, filterGenerator.getFilter(predicate.getQualifiedName()));
                _batchMap.put(bundleId.toString(), Lists.newArrayList(bundle));
            } else {

                if (!_batchMap.containsKey(bundleId.toString())) {
                    PredicateSignatureBundle bundle = new PredicateSignatureBundle(bundleId, forceKeyOrdering);
                    _batchMap.put(bundleId.toString(), Lists.newArrayList(bundle));
                }

            }
            List<PredicateSignatureBundle> bundles = _batchMap.get(bundleId.toString());

            // New predicates always go to the last bundle of a group, so earlier bundles stay as
            // they are once a successor exists.
            PredicateSignatureBundle bundle = bundles.get(bundles.size() - 1);
            if (bundle._predicates.size() > MAX_SIZE) {
                PredicateSignatureBundle newBundle = new PredicateSignatureBundle(new BundleIdentifier(bundleId.getKeys(), bundleId._filter), forceKeyOrdering);
                bundles.add(newBundle);
                bundle = newBundle;
            }
            bundle.addPredicateSignature(predicate);
        }
        _logger.debug("Predicates:" + _predicates);
        _logger.debug("_batchMap:" + _batchMap);
    }

    /**
     * Flattens all groups into one list; the order follows HashMap iteration, not the order
     * predicates were given.
     */
    public Collection<PredicateSignatureBundle> getBundles() {
        List<PredicateSignatureBundle> bundles = Lists.newArrayList();
        for (List<PredicateSignatureBundle> bundleList : _batchMap.values()) {
            bundles.addAll(bundleList);
        }
        return bundles;
    }
}
