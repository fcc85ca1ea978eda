/*
 * Carries an outcome together with the problems it raised: a success holds a value plus warnings,
 * and a failure holds only problems. map, flatMap, filter and withFilter let for-comprehensions
 * chain steps. Warnings accumulate across successes, and the first failure stops the later steps.
 * The companion builds results from problem sets, turns warnings into failures, and threads
 * collections through a step function. A wrapper lifts the same chaining over Guava
 * ListenableFutures that hold results.
 */
package com.dalbelix.bloxweb.measure

import com.google.common.util.concurrent.{Futures, ListenableFuture}
import com.dalbelix.common.ListenableFutureHelper
import scala.collection.generic.CanBuildFrom

abstract class ProblemResult[+T]
{
  self =>

  val problems: Set[Problem]

  def map[U](f: T => U): ProblemResult[U]

  def flatMap[U](f: T => ProblemResult[U]): ProblemResult[U]

  def filter(p: T => Boolean): ProblemResult[T]

  def foreach[U](f: T => U): Unit

  def withFilter(p: T => Boolean): WithFilter = new WithFilter(p)

  def force(): T

  /**
   * Applies the predicate as a filter first and then runs the step. Nested guards combine their
   * predicates with a logical and.
   */
  class WithFilter(p: T => Boolean)
  {
    def map[U](f: T => U): ProblemResult[U] = self filter p map f

    def flatMap[U](f: T => ProblemResult[U]): ProblemResult[U] =
      self filter p flatMap f

    def foreach[U](f: T => U): Unit =
      self filter p foreach f

    def withFilter(q: T => Boolean): WithFilter =
      new WithFilter(x => p(x) && q(x))
  }
}

object ProblemResult
{
  def perhapsSuccess[T](t: T, problems: Set[Problem]): ProblemResult[T] =
  {
    // Any one Error-severity problem makes the result a failure and drops t. For example,
    // {warning, error} gives a ProblemFailure holding both problems.
    if (problems exists {p => p.severity == Problem.Error})
    {
      ProblemFailure(problems)
    }
    else
    {
      ProblemSuccess(t, problems)
    }
  }

  def errorCheck(problems: Set[Problem]): ProblemResult[Unit] =
  {
    perhapsSuccess((), problems)
  }

  /**
   * A success with no warnings passes through unchanged. Otherwise every problem goes through
   * Problem.fatalize and the result becomes a failure.
   */
  def fatalize[T](pr: ProblemResult[T]): ProblemResult[T] =
  {
    pr match
    {
      case ProblemSuccess(v, warnings) =>
        if (warnings.isEmpty)
          pr
        else
          ProblemFailure(warnings.map(Problem.fatalize))
      case ProblemFailure(problems) =>
        ProblemFailure(problems.map(Problem.fatalize))
    }
  }

  def map[T, U, I[T] <: Iterable[T]](ts: I[T], f: (T) => ProblemResult[U])(
    implicit cbf: CanBuildFrom[I[T], U, I[U]], env: Environment):
  ProblemResult[I[U]] =
  {
    // Starts from a success holding a fresh builder and flatMaps in each element's result, keeping
    // the order of ts. After an element fails, f is not called again, and the result is that
    // failure plus the warnings gathered before it.
    ts.foldLeft[ProblemResult[scala.collection.mutable.Builder[U, I[U]]]](
      ProblemSuccess(cbf()))
    {
      (headResult, t) =>
        for {
          builder <- headResult
          u <- f(t)
        }
        yield builder += u
    } map
      {
        builder =>
          builder.result()
      }
  }

  def foldLeft[T, U, I[T] <: Iterable[T]](ts: I[T], u: U)(f: (U, T) => ProblemResult[U])(
    implicit env: Environment): ProblemResult[U] =
  {
    // Steps run from left to right, and warnings from each success accumulate. Once a step fails,
    // the remaining elements are skipped.
    ts.foldLeft[ProblemResult[U]](ProblemSuccess(u))
    {
      (result, t) =>
        result.flatMap(x => f(x, t))
    }
  }

  def foldRight[T, U, I[T] <: Iterable[T]](ts: I[T], u: U)(f: (T, U) => ProblemResult[U])(
    implicit env: Environment): ProblemResult[U] =
  {
    // Visits elements from the last to the first; f receives the element first and the accumulator
    // second.
    ts.foldRight[ProblemResult[U]](ProblemSuccess(u))
    {
      (t, result) =>
        result.flatMap(x => f(t, x))
    }
  }
}

case class ProblemSuccess[T](v: T, warnings: Set[Problem] = Set[Problem]())
  extends ProblemResult[T]
{
  /**
   * An exception thrown by f becomes a failure that keeps the existing warnings.
   */
  override def map[U](f: T => U): ProblemResult[U] =
  {
    try {ProblemSuccess(f(v), warnings)}
    catch {case t: Throwable => ProblemFailure(catcher(t, warnings))}
  }

  override def flatMap[U](f: T => ProblemResult[U]): ProblemResult[U] =
  {
    try
    {
      // This result's warnings are merged into whatever f returns, whether success or failure.
      f(v) match
      {
        case ProblemSuccess(u, moreWarnings) =>
          ProblemSuccess(u, warnings ++ moreWarnings)
        case ProblemFailure(ps) => ProblemFailure(warnings ++ ps)
      }
    }
    catch
    {
      case t: Throwable => ProblemFailure(catcher(t, warnings))
    }
  }

  /**
   * A ProblemException adds its own problems. Any other throwable becomes one Error problem with
   * its stack trace, and its message is the localized message, else getMessage, else toString.
   */
  private def catcher(t: Throwable, problems: Set[Problem]): Set[Problem] =
  {
    t match
    {
      case t: ProblemException =>
        problems ++ t.problems
      case t: Throwable =>
        val message =
        {
          if (t.getLocalizedMessage != null)
          {
            t.getLocalizedMessage
          }
          else if (t.getMessage != null)
          {
            t.getMessage
          }
          else
          {
            t.toString
          }
        }
        val problem =
          Problem(
            Problem.Exception,
            Problem.Error,
            message,
            stack = t.getStackTrace)

        problems + problem
    }
  }

  /**
   * A rejected value becomes a failure carrying the warnings plus an Error problem, so a pattern
   * guard that fails turns the whole comprehension into a failure.
   */
  override def filter(p: T => Boolean): ProblemResult[T] =
    if (p(v))
      this
    else
    {
      val err =
        Problem(
          Problem.Exception,
          Problem.Error,
          "BUG? Monadic filter in ProblemSuccess went on the false branch. ")
      ProblemFailure[T](warnings + err)
    }

  override def foreach[U](f: T => U): Unit =
  {
    f(v)
  }

  override val problems = warnings

  /**
   * For a success, force returns the value; for a failure, force throws a ProblemException
   * carrying the problems.
   */
  val force = v
}

/**
 * Each operation on a failure returns a failure with the same problems and never calls the given
 * function.
 */
case class ProblemFailure[T](override val problems: Set[Problem]) extends ProblemResult[T]
{
  override def map[U](f: T => U): ProblemResult[U] =
    ProblemFailure(problems)

  override def flatMap[U](f: T => ProblemResult[U]): ProblemResult[U] =
    ProblemFailure(problems)

  override def filter(p: T => Boolean): ProblemResult[T] = ProblemFailure(problems)

  override def foreach[U](f: T => U): Unit = ()

  def force(): Nothing = throw new ProblemException(problems)
}

object ProblemFailure
{
  def apply[T](problem: Problem): ProblemFailure[T] =
    ProblemFailure(Set(problem))
}

case class RichListenableFutureProblemResult[A](value: ListenableFuture[ProblemResult[A]])
{
  import Futures._

  /**
   * A failed result becomes an immediate failure without calling f. On success, the code waits for
   * the future from f and merges the earlier warnings into its result through the success's
   * flatMap.
   */
  def flatMap[B](f : A => RichListenableFutureProblemResult[B]): RichListenableFutureProblemResult[B] =
    new RichListenableFutureProblemResult(
      ListenableFutureHelper.flatMap(value, (pa: ProblemResult[A]) =>
        pa match {
          case ProblemFailure(problems) =>
            immediateFuture(ProblemFailure(problems): ProblemResult[B])
          case pas @ ProblemSuccess(a, _) =>
            ListenableFutureHelper.flatMap(f(a).value, (pb: ProblemResult[B]) =>
              immediateFuture(pas.flatMap(_ => pb)))
        }))

  /**
   * Applies the synchronous map of the result once the wrapped future completes.
   */
  def map[B](f: A => B): RichListenableFutureProblemResult[B] = {
    new RichListenableFutureProblemResult(
      ListenableFutureHelper.flatMap(value, (pa: ProblemResult[A]) =>
        immediateFuture(pa.map(f))))
  }

  def filter(p: A => Boolean): RichListenableFutureProblemResult[A] =
    new RichListenableFutureProblemResult(
      ListenableFutureHelper.flatMap(value, (pa: ProblemResult[A]) =>
        immediateFuture(pa.filter(p))))

  def foreach[B](f: A => B): Unit = {
    // how could it be implemented?
    ???
  }

  def withFilter(p: A => Boolean): WithFilter = new WithFilter(p)

  class WithFilter(p: A => Boolean) {
    def map[U](f: A => U): RichListenableFutureProblemResult[U] =
      RichListenableFutureProblemResult.this.filter(p).map(f)

    def flatMap[U](f: A => RichListenableFutureProblemResult[U]): RichListenableFutureProblemResult[U] =
      RichListenableFutureProblemResult.this.filter(p).flatMap(f)

    def foreach[U](f: A => U): Unit =
      RichListenableFutureProblemResult.this.filter(p).foreach(f)

    def withFilter(q: A => Boolean): WithFilter =
      new WithFilter(x => p(x) && q(x))
  }
}
