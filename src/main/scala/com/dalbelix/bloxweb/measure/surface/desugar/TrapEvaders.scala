/*
 * A rewriting rule for the desugaring pass that raises an error on any abstraction or application
 * expression still left, and strips the abstraction wrapper from a parameterized metric's
 * transform.
 */
package com.dalbelix.bloxweb.measure.surface.desugar

import com.dalbelix.bloxweb.measure.surface.rewriting.Rewriting.Rule
import com.dalbelix.bloxweb.measure.cubiql.Surface._
import com.dalbelix.bloxweb.measure.QueryUtils._

class TrapEvaders extends Rule {

  override val name = "TrapEvaders"

  override val rule: PartialFunction[Expr, Expr] = _ match {
    case abs: Abstraction => 
      // Failing here stops the rewrite with a message that embeds the offending expression.
      throwExceptionResponse(s"An abstraction expression could not be desugared: ${abs}")

    case app: Application => 
      throwExceptionResponse(s"An application expression could not be desugared: ${app}")

    case ParamMetric(name,inter,optTransform,_) => {
      // The transform of a recalc must be an abstraction; keep only its body
      val transBody = optTransform.map(t => t match {
        // Only the third field, the body, is kept, so the abstraction's other fields are dropped.
        case Abstraction(_,_,body,_) => body
        case _ => 
          throwExceptionResponse(s"Transform passed to recalc ${name} is not an abstraction: ${t}")
      })
      // The ParamMetric's fourth field is not passed on, and a None transform stays None.
      mkParamMetric(name,inter,transBody)
    }
  }

}
