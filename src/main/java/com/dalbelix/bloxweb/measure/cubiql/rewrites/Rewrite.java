/*
 * Gives a base for rewriting one MeasureExpr node: rewriteExpr first refines the raw expression
 * with the IdentState built from the Environment at construction, then dispatches on its kind to
 * one per-kind method. Each overridable per-kind method returns its input unchanged, so a subclass
 * overrides only the kinds it changes and every other kind passes through. Only the top node is
 * dispatched; a subclass that wants to reach nested expressions must call rewriteExpr on them
 * itself. ABSTRACTION and APPLICATION go to private methods that cannot be overridden and, with
 * assertions enabled, fail unless the node has the expected form.
 */
package com.dalbelix.bloxweb.measure.cubiql.rewrites;

import com.dalbelix.bloxweb.measure.Environment;
import com.dalbelix.bloxweb.measure.MeasureProtocol.AppExpr;
import com.dalbelix.bloxweb.measure.MeasureProtocol.MeasureExpr;
import com.dalbelix.bloxweb.measure.QueryUtils;
import com.dalbelix.bloxweb.measure.parser.IdentState;
import com.dalbelix.bloxweb.measure.parser.ParseUtil;

/**
 * This exposes individual rewrite methods for the various MeasureExpr forms.
 * By default it is the identity - it does not change anything and preserves the entire form.
 *
 * Standard usage as follows:
 *
 * <code>
 *   class SomeRewrite extends Rewrite {
 *     MeasureExpr rewriteDrop(MeasureExpr expr) {
 *       DropExpr drop = expr.getDrop();
 *       return ...;
 *     }
 *   }
 *   SomeRewrite rw = new SomeRewrite(env)
 *   MeasureExpr expr = ...;
 *   MeasureExpr rewritten = rw.rewriteExpr(expr);
 * </code>
 *
 * Note that strictly the use of asserts is to document invariants / assumptions,
 * mostly for this class not rewrite instances.
 */
public abstract class Rewrite {
  /**
   * Kept for subclasses; apart from deriving _state in the constructor, nothing in this class
   * reads it.
   */
  protected final Environment _env;
  /**
   * Identifier state handed to the refinement step in rewriteExpr; it is derived once per
   * instance, so one instance reuses it on every call.
   */
  protected final IdentState _state;

  /**
   * Create an instance that uses the given env, with an ident state derived from it
   */
  protected Rewrite(Environment env) {
    assert env != null;
    _env = env;
    _state = IdentState.fromEnvironment(env);
  }

  //
  // The only public method
  //

  /**
   * Rewrite an expression using the methods below.
   */
  public MeasureExpr rewriteExpr(MeasureExpr rawExpr) throws Exception {
    assert rawExpr != null;
    // The refined expression, not rawExpr, is what gets dispatched and what an identity method
    // returns, so even a subclass that overrides nothing may return a different object than it was
    // given.
    MeasureExpr expr = ParseUtil.refineExprRaw(rawExpr, "Error parsing expression in rewrites", _state);

    // Dispatch looks only at this node's kind; nested expressions stay as they are unless the
    // chosen method rewrites them.
    switch (expr.getKind()) {
      case WIDEN:
        return rewriteWiden(expr);
      case METRIC:
        return rewriteMetric(expr);
      case AGGREGATION:
        return rewriteAggregation(expr);
      case DICE:
        return rewriteDice(expr);
      case FILTER:
        return rewriteFilter(expr);
      case OVERRIDE:
        return rewriteOverride(expr);
      case COMPOSITE:
        return rewriteComposite(expr);
      case ATTRIBUTE:
        return rewriteAttribute(expr);
      case OP:
        return rewriteOp(expr);
      case DROP:
        return rewriteDrop(expr);
      case PREV:
        return rewritePrev(expr);
      case DELTA:
        return rewriteDelta(expr);
      case DEMOTE:
        return rewriteDemote(expr);
      case PROMOTE:
        return rewritePromote(expr);
      case DIFFERENCE:
        return rewriteDifference(expr);
      case SPLIT:
        return rewriteSplit(expr);
      case RELABEL:
        return rewriteRelabel(expr);
      case PARAM:
        return rewriteParam(expr);
      case VARIABLE:
        return rewriteVariable(expr);
      case ABSTRACTION:
        return rewriteAbstraction(expr);
      case APPLICATION:
        return rewriteApplication(expr);
      case LITERAL:
        return rewriteLiteral(expr);
      case CAST:
        return rewriteCast(expr);
      // A kind with no case here is rejected with an exception rather than passed through, so
      // supporting a new kind needs both a case and a method.
      default:
        throw QueryUtils.exceptionResponse("Unsupported MeasureExpr Kind: " + expr.getKind());
   }
  }


  //
  // The per-kind methods, identity by default
  //

  protected MeasureExpr rewriteWiden(MeasureExpr expr) throws Exception {
    // Identity default: like every overridable per-kind method below, it returns the refined node
    // as is, and a subclass overrides it to change this kind only.
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteMetric(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteAggregation(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteDice(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteFilter(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteOverride(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteComposite(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteAttribute(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteOp(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteDrop(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteDemote(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewritePromote(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteLiteral(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteCast(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewritePrev(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteDelta(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteDifference(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteSplit(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteRelabel(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteParam(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  protected MeasureExpr rewriteVariable(MeasureExpr expr) throws Exception {
    assert expr != null;
    return expr;
  }

  /**
   * Private, so subclasses cannot intercept ABSTRACTION; by the time a rewrite runs, such nodes
   * are expected to have been desugared away.
   */
  private MeasureExpr rewriteAbstraction(MeasureExpr expr) throws Exception {
    assert expr != null;
    // With assertions disabled this check is skipped and the node is returned unchanged.
    assert false : "An attempt to rewrite proto ABSTRACTION, which should have been desugared:" + expr;
    return expr;
  }

  private MeasureExpr rewriteApplication(MeasureExpr expr) throws Exception {
    assert expr != null;
    // Only applications whose abstraction is a metric named with the mangled ParamMetric prefix
    // are expected to survive desugaring; any other application trips this assertion when
    // assertions are enabled.
    assert isMangledParamMetric(expr) :
        "An attempt to rewrite proto APPLICATION that is not a mangled ParamMetric (anything else should have been desugared) " +
        expr;
    return expr;
  }

  /**
   * Caller must pass a node that has an application set, as rewriteApplication does after dispatch
   * on APPLICATION.
   */
  private boolean isMangledParamMetric(MeasureExpr expr) throws Exception {
    assert expr.hasApplication();
    AppExpr appExpr = expr.getApplication();
    if (appExpr.getAbstraction().hasMetric()) {
      // A prefix test only: any metric name starting with the marker counts, and an abstraction
      // that is not a metric returns false.
      return appExpr.getAbstraction().getMetric().getName().startsWith("###ParamMetric###_");
    } else {
      return false;
    }
  }
}
