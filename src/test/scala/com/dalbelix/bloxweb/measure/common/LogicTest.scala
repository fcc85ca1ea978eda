/*
 * Exercises a small logic-programming library with JUnit: goals are built in for-comprehensions
 * from `Goal`, `or`, `fail` and guards, then run with `solveOnce` or `solveAll` from an initial
 * state. `solveOnce` returns an optional pair whose second element is the yielded value. The first
 * group of tests uses no state. The second group threads a map of variable bindings through
 * `equality`, which unifies two terms and fails the goal when they cannot be made equal.
 */
package com.dalbelix.bloxweb.measure.common

import com.dalbelix.common.Logic
import org.junit.Test
import org.junit.Assert._

class LogicTest {

  /**
   * With `Unit` as the state, solving carries no information between steps, so each test passes
   * `Unit` as the start state.
   */
  object StatelessLogic extends Logic {
    type State = Unit
  }

  @Test
  def testStatelessLogic1() : Unit = {
    import StatelessLogic._

    val g =
      for {
        // 3 fails the even guard, so 4 is the only value left.
        x <- Goal(3) or Goal(4) if x % 2 == 0
      } yield x

    val res = g.solveOnce(Unit)

    assertTrue(res.nonEmpty)
    assertEquals(res.get._2, 4L)
  }

  @Test
  def testStatelessLogic2() : Unit = {
    import StatelessLogic._

    val g =
      for {
        x <- Goal(3) or Goal(4)
        // The guard tests `x` even though it follows `y`; only x=4 passes, giving 4*2=8.
        y <- Goal(2) if x % 2 == 0
      } yield x*y

    val res = g.solveOnce(Unit)

    assertTrue(res.nonEmpty)
    assertEquals(res.get._2, 8L)
  }

  @Test
  def testStatelessLogic3() : Unit = {
    import StatelessLogic._

    val g =
      for {
        x <- Goal(3) or Goal(4)
        // The expected 8 means the first solution found pairs x=4 with the left branch y=2.
        y <- Goal(2) or Goal(3) if x % 2 == 0
      } yield x*y

    val res = g.solveOnce(Unit)

    assertTrue(res.nonEmpty)
    assertEquals(res.get._2, 8L)
  }

  @Test
  def testStatelessLogic4() : Unit = {
    import StatelessLogic._

    val g =
      for {
        x <- Goal(3) or Goal(4)
        // The guard y>2 rejects y=2, leaving 4*3=12.
        y <- Goal(2) or Goal(3) if x % 2 == 0 if y > 2
      } yield x*y

    val res = g.solveOnce(Unit)

    assertTrue(res.nonEmpty)
    assertEquals(res.get._2, 12L)
  }

  @Test
  def testStatelessLogic5() : Unit = {
    import StatelessLogic._

    val g =
      for {
        x <- Goal(3) or Goal(4)
        y <- Goal(2) or Goal(3)
        // `fail` yields no `z`, so every branch dies and there is no solution.
        z <- fail[Int] if x % 2 == 0
      } yield x*y

    val res = g.solveOnce(Unit)

    assertTrue(res.isEmpty)
  }

  @Test
  def testStatelessLogic6() : Unit = {
    import StatelessLogic._

    val g =
      for {
        x <- Goal(3) or Goal(4)
        // The `fail` branch adds nothing; the `Goal(3)` branch gives 4*3=12.
        y <- fail[Int] or Goal(3) if x % 2 == 0 if y > 2
      } yield x*y

    val res = g.solveOnce(Unit)

    assertTrue(res.nonEmpty)
    assertEquals(res.get._2, 12L)
  }

  @Test
  def testStatelessLogic7() : Unit = {
    import StatelessLogic._

    val g =
      for {
        x <- Goal(3) or Goal(4)
        // y=2 fails y>2 and the other branch is `fail`, so nothing remains.
        y <- Goal(2) or fail[Int] if x % 2 == 0 if y > 2
      } yield x*y

    val res = g.solveOnce(Unit)

    assertTrue(res.isEmpty)
  }

  @Test
  def testStatelessLogic8() : Unit = {
    import StatelessLogic._

    val g = Goal(3) or Goal(4)

    // `solveAll` gathers the values from both branches of `or`.
    val res = g.solveAll(Unit).map(_._2).toSet

    assertTrue(res.contains(3))
    assertTrue(res.contains(4))
  }

  object EquationLogic extends Logic {
    /**
     * `containsVar` is the occurs check used by `unify`.
     */
    sealed abstract class Term(){ def containsVar(n: String) : Boolean }

    case class Var(n: String) extends Term {
      override def containsVar(n: String) : Boolean = this.n == n }
    case class Fun(n: String, args: Term*) extends Term {
      override def containsVar(n: String) : Boolean = args.exists(x => x.containsVar(n)) }

    /**
     * Maps a variable name to its bound term; an unbound variable has no key.
     */
    type State = Map[String, Term]

    /**
     * A `None` from `unify` becomes a failed goal through `getOrFail`; otherwise the extended
     * bindings replace the state.
     */
    def equality(lhs: Term, rhs: Term) : Goal[Unit] = for {
      state <- getState
      newState <- getOrFail(unify(state, lhs, rhs))
      () <- setState(newState)
    } yield ()

    // Extends the bindings so that both terms become equal; None if that is impossible.
    private def unify(state: State, lhs: Term, rhs: Term) : Option[State] = {
      (lhs,rhs) match {
        // Argument pairs are unified from left to right, each step using the previous bindings;
        // after the first `None`, the rest stay `None`.
        case (Fun(f1, args1 @ _*), Fun(f2, args2 @ _*)) if f1 == f2 && args1.size == args2.size =>
          (args1 zip args2).foldLeft(Some(state) : Option[State]){
            case (None, _) => None
            case (Some(newState), (lhs1, rhs1)) => unify(newState, lhs1, rhs1)
          }
        // A different name or arity means no unifier exists.
        case (Fun(_, _*), Fun(_,_*)) => None
        // The arguments are swapped so that the variable case below handles it.
        case (x @ Fun(_, _*), y @ Var(_)) => unify(state, y, x)
        case (Var(n), x) =>
          // A bound variable is unified through its binding.
          if (state.contains(n)) unify(state, state(n), x)
          else x match {
            case Var(m) if state.contains(m) => unify(state, lhs, state(m))
            // An unbound variable equal to itself needs no binding.
            case Var(m) if m == n => Some(state)
            // Binding A to f(A) would make an infinite term, so it returns None.
            case _ => if (x.containsVar(n)) None else Some(state + (n -> x))
          }

      }
    }

  }

  @Test
  def testEqLogic1() : Unit = {
    import EquationLogic._

    // Starting from empty bindings, this binds A to f.
    val g = equality(Var("A"),Fun("f"))

    g.solveOnce(Map())
  }

  @Test
  def testEqLogic2() : Unit = {
    import EquationLogic._

    // Binds A to g and B to h.
    val g = equality(Fun("f", Var("A"), Var("B")), Fun("f", Fun("g"), Fun("h")))

    g.solveOnce(Map())
  }

  @Test
  def testEqLogic3() : Unit = {
    import EquationLogic._

    // With A bound to h, f(A,B)=f(g,h) fails; only the A=g branch can satisfy both equalities.
    val g = for {
      () <- equality(Var("A"), Fun("h")) or equality(Var("A"), Fun("g"))
      () <- equality(Fun("f", Var("A"), Var("B")), Fun("f", Fun("g"), Fun("h")))
    } yield ()

    g.solveOnce(Map())
  }

}
