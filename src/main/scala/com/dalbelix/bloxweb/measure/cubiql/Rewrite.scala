package com.dalbelix.bloxweb.measure.cubiql

import scala.collection.Traversable
import scala.collection.generic.CanBuildFrom

object Rewrite {
  type ==>[T, U] = PartialFunction[T, U]

  abstract class Strategy[T](val name: String) extends (T => Option[T]) {
    val body: T => Option[T]
    def apply(t: T): Option[T] = body(t)
    // the name is kept as written, without interpolation: evaluating s.name here
    // would force s eagerly and loop on recursive strategies such as repeat
    def <*(s: => Strategy[T]) =
      // s is by-name and re-read on every application, so a recursive operand such as repeat
      // unfolds only as far as the term needs.
      strategyf("(${this.name}) <* (${s.name})",
        ((t: T) => this(t) flatMap s))
    def <+(s: => Strategy[T]) =
      strategyf("(${this.name}) <+ (${s.name})",
        ((t: T) => this(t) match {
          // This t shadows the input, so the None branch still sees the original term.
          case Some(t) => Some(t)
          case None    => s(t)
        }))
  }

  def strategyf[T](name: String, f: T => Option[T]): Strategy[T] =
    new Strategy[T](name) { 
      val body = f 
    }

  def strategy[T](name: String, f: T ==> Option[T]): Strategy[T] = 
    // Terms outside f's domain make the strategy fail instead of throwing MatchError.
    strategyf(name, t => if (f.isDefinedAt(t)) f(t) else None)

  def rule[T](name: String, f: T ==> T): Strategy[T] = 
    strategy(name, f andThen (Some(_)))

  def rulef[T](name: String, f: T => T): Strategy[T] =
    strategyf(name, f andThen (Some(_)))

  def id[T]: Strategy[T] = strategyf("id", Some(_)) // always succeeds and returns the initial term

  def fail[T]: Strategy[T] = strategyf("fail", _ => None) // always fails

  def equal[T](t: => T) = 
    // Yields t, not t0, evaluating t again for the result.
    strategyf("equal", ((t0: T) => if (t == t0) Some(t) else None))

  def const[T](t: => T): Strategy[T] =
    strategyf("const", (_ => Some(t)))

  // tries to apply s. Always succeeds
  def attempt[T](s: => Strategy[T]): Strategy[T] = s <+ id

  // repeats s until it fails
  def repeat[T](s: => Strategy[T]): Strategy[T] = attempt(s <* repeat(s))

  // applies s to every element; fails as soon as one application fails
  def all[T, C[T] <: Traversable[T]](s: Strategy[T])(implicit cbf: CanBuildFrom[C[T], T, C[T]]) = {
    def applyToAll(t: C[T]): Option[C[T]] = {
      val b = cbf(t)
      b.sizeHint(t.size)
      for (ct <- t) {
        s(ct) match {
          case Some(ct) =>
            b += ct
          case None => 
            // Returning from the loop body drops the partly built collection.
            return None          
        }
      }
      Some(b.result)
    }
    strategyf("all", (applyToAll))
  }

  // applies s to every element, keeping those it fails on; succeeds if at least one application succeeded
  def some[T, C[T] <: Traversable[T]](s: Strategy[T])(implicit cbf: CanBuildFrom[C[T], T, C[T]]) = {
    def applyToSome(t: C[T]): Option[C[T]] = {
      val b = cbf(t)
      b.sizeHint(t.size)
      var success = false
      for (ct <- t) {
        s(ct) match {
          case Some(ct) =>
            success = true
            b += ct
          case None => 
            b += ct
        }
      }
      // An empty collection yields no success, so some fails on it where all succeeds.
      if (success) Some(b.result) else None
    }
    strategyf("some", (applyToSome))
  }

  // traverse a term top-down: apply s, then descend with f
  def topDown[T](s: => Strategy[T], f: Strategy[T] => Strategy[T]): Strategy[T] =
    // The recursive call sits in the by-name argument of <*, so it is built only after s succeeds.
    s <* f(topDown(s, f))

  // traverse a term bottom-up: descend with f, then apply s
  def bottomUp[T](s: => Strategy[T], f: Strategy[T] => Strategy[T]): Strategy[T] =
    f(strategyf("bottomUp", (t: T) => bottomUp(s, f)(t))) <* s

  
  /**
   * A failing strategy leaves the term unchanged.
   */
  def rewrite[T](s: Strategy[T], t: T) = {
    s(t) match {
      case Some(t) => t
      case None => t
    }
  } 
}
