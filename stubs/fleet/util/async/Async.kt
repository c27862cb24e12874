// Stand-in for the host platform's coroutine utilities.
package fleet.util.async

import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.job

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

/** Runs [body] with a supervisor scope whose children are cancelled once [body] returns. */
suspend fun <T> withSupervisor(body: suspend CoroutineScope.(CoroutineScope) -> T): T = coroutineScope {
  val supervisor = SupervisorJob(coroutineContext.job)
  try {
    body(CoroutineScope(coroutineContext + supervisor))
  }
  finally {
    supervisor.cancel()
  }
}

/** Runs [block], then cancels the job. */
inline fun <R> Job.use(block: (Job) -> R): R =
  try {
    block(this)
  }
  finally {
    cancel()
  }

val unlimitedDispatcher: CoroutineDispatcher = Dispatchers.IO
