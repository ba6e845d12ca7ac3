// Stand-in for kotlinx.coroutines, a library of the language's maker that is not used as a package:
// what the starts need to run a suspend function, on the one thread of this host.
package kotlinx.coroutines

import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.coroutines.startCoroutine

object Dispatchers

/** This host has one thread, so [context] moves [block] nowhere. */
suspend fun <T> withContext(context: CoroutineContext, block: suspend () -> T): T = block()

/** Runs [block] and waits for its result, or throws what it threw. */
fun <T> runBlocking(block: suspend () -> T): T {
  val result = CompletableFuture<T>()
  block.startCoroutine(Continuation(EmptyCoroutineContext) { it.fold(result::complete, result::completeExceptionally) })
  try {
    return result.get()
  }
  catch (e: ExecutionException) {
    throw e.cause!!
  }
}
