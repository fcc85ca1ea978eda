/*
 * Wraps a CommitRefreshRequest and, in its constructor, sorts the policies and resolves the
 * requested predicates against an Environment. Policies that carry an index go into per-predicate
 * maps keyed by index; the rest are keyed by predicate name. For each requested predicate, key and
 * value arguments that have a refmode are recorded as entities. Those not already requested are
 * also added as predicates with a policy that neither adds nor deletes. Predicates are then marked
 * accumulated from their policy or, without one, from whether they are entities. The getters
 * expose the resulting maps and sets.
 */
package com.dalbelix.bloxweb.workbooks;

import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.dalbelix.bloxweb.logic.Environment;
import com.dalbelix.bloxweb.logic.PredicateSignature;
import com.dalbelix.bloxweb.workbooks.Workbooks.CommitRefreshPolicy;
import com.dalbelix.bloxweb.workbooks.Workbooks.CommitRefreshRequest;
import com.dalbelix.common.logging.Logger;
import com.dalbelix.common.logging.SystemDLogger;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ACommitRefreshRequest {
	private static Logger _logger = SystemDLogger
			.getLogger("CommitRefreshRequest");

	public Environment getEnv() {
		return _env;
	}

	// policies without an argument index, keyed by predicate name
	public Map<String, CommitRefreshPolicy> _predicatePolicies = Maps
			.newHashMap();

	// key: predicate name, key2: index, value policy
	public Map<String, Map<Long, CommitRefreshPolicy>> _argumentPolicies = Maps
			.newHashMap();

	// predicates which are accumulated
	public Set<String> _accumulated = Sets.newHashSet();

	private Map<String, PredicateSignature> _predicates = Maps.newHashMap();

	private Map<String, PredicateSignature> _entities = Maps.newHashMap();

	public CommitRefreshRequest _req;

	private Environment _env;

	/**
	 * Policy given to refmode entities that come in only as arguments of requested predicates, so
	 * refreshing them neither adds new entities nor deletes removed ones.
	 */
	private static CommitRefreshPolicy getNoAddNoDelete(String predicate) {
		CommitRefreshPolicy.Builder builder = CommitRefreshPolicy.newBuilder();
		builder.setAddNewEntities(false);
		builder.setDeleteRemovedEntities(false);
		builder.setPredicate(predicate);
		return builder.build();
	}

	ACommitRefreshRequest(CommitRefreshRequest req, Environment env,
			WorkbooksContext ctx) {
		if (ctx.getDebug()) {
			_logger.setLevel("DEBUG");
		}
		_req = req;
		_env = env;
		// When the same predicate, or the same predicate and index, appears more than once, the
		// later policy replaces the earlier one.
		for (CommitRefreshPolicy policy : _req.getPoliciesList()) {
			String predicate = policy.getPredicate();
			if (policy.hasIndex()) {
				if (!_argumentPolicies.containsKey(predicate)) {
					Map<Long, CommitRefreshPolicy> aPolicies = Maps
							.newHashMap();
					_argumentPolicies.put(predicate, aPolicies);
				}
				_argumentPolicies.get(predicate).put(policy.getIndex(), policy);
			} else {
				_predicatePolicies.put(predicate, policy);
			}

		}

		// A name whose lookup throws is logged and left out, so getPredicates holds only resolved
		// names.
		for (String predicate : _req.getPredicatesList()) {
			try {

				PredicateSignature sig = _env.get(predicate);
				_predicates.put(predicate, sig);
			} catch (RuntimeException e) {
				_logger.warn("Could not find " + predicate);
			}
		}

		// register refmode entities used as arguments and collect accumulated predicates
		for (String predicate : _req.getPredicatesList()) {
			try {
				PredicateSignature sig = _env.get(predicate);
				// Example: with key arguments A (has a refmode) and B (has none), only A is
				// recorded as an entity. If A was not requested, it also becomes a predicate with
				// the no-add, no-delete policy.
				if (sig.getKeyArity() > 0) {
					for (int i = 0; i < sig.getKeyArity(); i++) {
						_logger.debug("entities for " + sig);
						String arg = sig.getKeyArgument(i);
						PredicateSignature argSig = _env.get(arg);
						if (argSig.hasRefMode()) {
							// An argument that was itself requested keeps its own policy; only the
							// entities map is updated.
							if (!_predicates.containsKey(arg)) {
								_predicates.put(arg, argSig);
								_predicatePolicies.put(arg,
										getNoAddNoDelete(arg));
							}
							_entities.put(arg, argSig);
						}
					}
				}

				// Only the first value argument is examined.
				if (sig.hasValue()) {
					String valueArgument = sig.getValueArgument(0);
					PredicateSignature valueArgSig = _env
							.get(valueArgument);
					if (valueArgSig.hasRefMode()) {
						if (!_predicates.containsKey(valueArgument)) {
							_predicates.put(valueArgument, valueArgSig);
							_predicatePolicies.put(valueArgument,
									getNoAddNoDelete(valueArgument));
						}
						_entities.put(valueArgument, valueArgSig);
					}
				}

				// Accumulated unless the policy explicitly sets addNewEntities to false. A policy
				// with the field unset or true is accumulated.
				if (_predicatePolicies.containsKey(predicate)) {
					CommitRefreshPolicy policy = _predicatePolicies.get(predicate);

					if (policy.hasAddNewEntities() && policy.getAddNewEntities()) {
						_accumulated.add(predicate);
					} else if (!policy.hasAddNewEntities()) {
						_accumulated.add(predicate);
					}
				} else {
					// With no predicate-level policy, only entity predicates are accumulated.
					if (_env.get(predicate).isEntity()) {
						_accumulated.add(predicate);
					}

				}

			} catch (RuntimeException e) {
				_logger.warn("Could not find " + predicate);
			}

		}
		_logger.debug("entities:" + _entities);
		_logger.debug("accumulated for " + _req.getName() + " :" + _accumulated);
	}

	public Set<String> getPredicates() {
		return _predicates.keySet();
	}

	public Collection<PredicateSignature> getPredicateSigs() {
		return _predicates.values();
	}

	public Set<String> getEntities() {
		return _entities.keySet();
	}

	/**
	 * False when there is no request or the flag is unset.
	 */
	public boolean includeAllPredicates() {
		return null != _req && _req.hasIncludeAllPredicates()
				&& _req.getIncludeAllPredicates();
	}

	/**
	 * The raw requested names, including any that failed to resolve, unlike getPredicates.
	 */
	public List<String> getPredicatesList() {
		return _req.getPredicatesList();
	}

	public boolean hasArgumentPolicy(String predicate) {
		return _argumentPolicies.containsKey(predicate);
	}

	/**
	 * Returns null for a predicate with no indexed policy; check hasArgumentPolicy first.
	 */
	public Map<Long, CommitRefreshPolicy> getArgumentPolicies(String predicate) {
		return _argumentPolicies.get(predicate);
	}

	public boolean hasPredicatePolicy(String predicate) {
		return _predicatePolicies.containsKey(predicate);
	}

	public CommitRefreshPolicy getPredicatePolicy(String predicate) {
		return _predicatePolicies.get(predicate);
	}
}
