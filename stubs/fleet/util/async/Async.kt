// Stand-in for the host platform's coroutine utilities.
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.supervisorScope

/** Runs [f], catching its failure but not cancellation. */
inline fun <T> catching(f: () -> T): Result<T> =
  try {
    Result.success(f())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T = supervisorScope { body(this) }

/** Runs [block], then cancels the job. */
inline fun <R> Job.use(block: (Job) -> R): R =
  try {
    block(this)
  }
  finally {
    cancel()
  }

val unlimitedDispatcher: CoroutineDispatcher = Dispatchers.IO
