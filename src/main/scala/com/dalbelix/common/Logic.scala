/*
 * Implements a backtracking search over an abstract State using success and failure continuations.
 * A Goal runs by passing its state and result to a success continuation, together with a failure
 * thunk that resumes the search at the latest choice point. map, flatMap and withFilter let goals
 * compose in for-comprehensions, threading state from one goal into the next, while or adds choice
 * points. solveOnce and solveAll start a search and leave it by non-local return, since Answer is
 * Nothing and no continuation returns normally.
 */
package com.dalbelix.common

trait Logic {
  type State

  abstract class Goal[T] {

    // Both continuations leave the search with a non-local return.
    def solveOnce(initialState: State): Option[(State, T)] =
      run(Continuation(
        initialState,
        (newState: State, result: T, failureCont) => return Some((newState, result)),
        () => return None
      ))

    // Collects each answer, then backtracks for the next one.
    def solveAll(initialState: State): Seq[(State, T)] = {
      var answers:Seq[(State, T)] = Seq()
      run(Continuation(
        initialState,
        (newState: State, result: T, failureCont) => {
          answers :+= (newState, result)
          failureCont()
        },
        () => return answers
      ))
    }

    /**
     * otherGoal is by-name, so it is built again for each answer this goal yields, and only after
     * that answer exists.
     */
    def and[U](otherGoal: => Goal[U]): Goal[(T,U)] =
      for (x <- this;
           y <- otherGoal)
      yield (x, y)

    def or(otherGoal: => Goal[T]): Goal[T] = {
      val firstGoal = this
      new Goal[T] {
        def run(cont: Continuation[T]): Answer = {
          firstGoal.run(Continuation(
            cont.state,
            (s: State, r: T, f: () => Answer) => cont.success(s, r, f),
            () => otherGoal.run(Continuation(
              cont.state,
              (s: State, r: T, f: () => Answer) => cont.success(s, r, f),
              () => cont.failure()
            ))
          ))
        }
      }
    }

    def map[U](f: T => U): Goal[U] = {
      val thisGoal = this
      new Goal[U] {
        def run(cont: Continuation[U]): Answer = {
          thisGoal.run(Continuation(
            cont.state,
            (s: State, r: T, fl: () => Answer) => cont.success(s, f(r), fl),
            () => cont.failure()
          ))
        }
      }
    }

    def flatMap[U](f: T => Goal[U]): Goal[U] = {
      val firstGoal = this
      new Goal[U] {
        def run(cont: Continuation[U]): Answer = {
          firstGoal.run(Continuation(
            cont.state,
            (s: State, r: T, fl: () => Answer) => {
              val secondGoal = f(r)
              // The second goal's failure continuation is the first goal's thunk fl, so once the
              // second goal runs out of answers, the first goal is retried for its next one.
              secondGoal.run(Continuation(
                s,
                (s2: State, r2: U, f2: () => Answer) => cont.success(s2, r2, f2),
                fl
              ))
            },
            () => cont.failure()
          ))
        }
      }
    }

    def withFilter(f: T => Boolean): Goal[T] = {
      val thisGoal = this
      new Goal[T] {
        def run(cont: Continuation[T]): Answer = {
          // A result rejected by the predicate calls fl, which backtracks to thisGoal's next
          // answer instead of failing the whole goal.
          thisGoal.run(Continuation(
            cont.state,
            (s: State, r: T, fl: () => Answer) =>
              if (f(r))
                cont.success(s, r, fl)
              else
                fl(),
            () => cont.failure()
          ))
        }
      }
    }

    protected def run(cont: Continuation[T]): Answer
  }

  // A Scala trick to fake polymorphism on type Answer. This type can
  // be used in tail positions where we'd really like to say that it
  // can have whatever type is expected in that context. Sadly, in
  // Scala we can only set it to Nothing and override with whatever we
  // want.
  private type Answer = Nothing

  private object Continuation {
    def apply[U](st: State, succ: (State, U, () => Answer) => Answer,
                 fail: () => Answer) =
      new Continuation[U] {
        def state = st
        def success(s: State, r: U, f: () => Answer) = succ(s, r, f)
        def failure() = fail()
      }
  }

  abstract private class Continuation[U] {
    def state: State
    def success(newState: State, result: U, failureCont: () => Answer): Answer
    def failure(): Answer
  }

  object Goal {
    def apply[T](v: T): Goal[T] =
      new Goal[T] {
        def run(cont: Continuation[T]) = {
          // Succeeds once with the state unchanged, and hands on the caller's failure, so
          // backtracking into it fails straight through.
          cont.success(cont.state, v, cont.failure)
        }
      }
  }

  def fail[T]: Goal[T] = new Goal[T] {
    def run(cont: Continuation[T]) = cont.failure()
  }

  case object getState extends Goal[State] {
    override protected def run(cont: Continuation[State]) =
      cont.success(cont.state, cont.state, cont.failure)
  }

  case class setState(newState: State) extends Goal[Unit] {
    override protected def run(cont: Continuation[Unit]) =
      // The new state holds for the goals that follow; an enclosing or restores its own saved
      // state if the search backtracks past here.
      cont.success(newState, Unit, cont.failure)
  }

  def getOrFail[T](opt: Option[T]): Goal[T] =
    opt match {
      case Some(v) => Goal(v)
      case None    => fail
    }

  /**
   * The tail is forced only after the head succeeds, and an empty stream yields one empty answer.
   * For example, goals with answers {1,2} and {3} give Stream(1,3), then Stream(2,3).
   */
  def and[T](goals: => Stream[Goal[T]]): Goal[Stream[T]] =
    if (goals.isEmpty)
      Goal(Stream.empty)
    else
      for {
        h <- goals.head
        t <- and(goals.tail)
      } yield Stream.cons(h, t)

  /**
   * An empty stream fails. Otherwise answers come from each goal in stream order, with later goals
   * tried only on backtracking.
   */
  def or[T](goals: Stream[Goal[T]]): Goal[T] =
    if (goals.isEmpty)
      fail
    else
      goals.head or or(goals.tail)
}
