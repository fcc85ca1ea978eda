/*
 * Adapts Guava's ListenableFuture so Scala functions can chain and observe asynchronous work:
 * flatMap sequences a dependent future, unit yields an empty future from an executor, and
 * addOnFailure reacts only to errors.
 */
package com.dalbelix.common

import java.util.concurrent.Callable

import com.google.common.util.concurrent.AsyncFunction
import com.google.common.util.concurrent.FutureCallback
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.ListeningExecutorService

object ListenableFutureHelper {

  /**
   * The bind operation for the ListenableFuture monad.
   */
  def flatMap[A, B](
    future1: ListenableFuture[A],
    future2: A => ListenableFuture[B]): ListenableFuture[B] =
    // If future1 fails, Futures.transform passes that failure on without calling future2.
    Futures.transform(
      future1,
      new AsyncFunction[A, B]() {
        def apply(valA: A): ListenableFuture[B] =
          future2(valA)
      })

  /**
   * DummyImplicit gives this curried overload a different erased signature from the two-argument
   * flatMap, so both can coexist.
   */
  def flatMap[A, B](future1: ListenableFuture[A])(future2: A => ListenableFuture[B])(
      implicit d: DummyImplicit): ListenableFuture[B] =
    flatMap(future1, future2)

  /**
   * The unit operation for the ListenableFuture monad.
   */
  def unit(implicit
    executorService: ListeningExecutorService): ListenableFuture[Unit] =
    // The no-op task makes the returned future complete once the executor runs it.
    executorService.submit(new Callable[Unit] {
      def call(): Unit = {}
    })

  def addOnFailure[A](future: ListenableFuture[A], handler: Throwable => Unit) = {
    Futures.addCallback(future, new FutureCallback[A] {
      // Successful results are deliberately ignored.
      def onSuccess(result: A): Unit = {}
      def onFailure(t: Throwable): Unit = handler(t)
    })
  }

}
