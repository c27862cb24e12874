/*
 * Declares the contract for running coroutine workers keyed by UID and aborting them after a
 * graceful shutdown period. A factory builds the implementation from a plugin scope and a timeout.
 */
package fleet.workspace.run.impl

import fleet.kernel.plugins.PluginScope
import fleet.util.Either
import fleet.util.UID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlin.time.Duration

internal sealed interface AbortableWorkersManager {

  fun isAborted(workerId: UID): Boolean

  /**
   * Returns the WorkerAlreadyAborted side of the Either instead of a Job when the id is refused.
   */
  suspend fun launchWorker(
    workerId: UID,
    worker: suspend CoroutineScope.(Job) -> Unit,
  ): Either<WorkerAlreadyAborted, Job>

  suspend fun abortWorker(
    workerId: UID,
    gracefulShutdown: Duration,
    followup: suspend () -> Unit,
  ): Deferred<Unit>

  suspend fun abortAndCleanupWorker(
    workerId: UID,
    gracefulShutdown: Duration,
    cleanup: suspend () -> Unit,
  ): Deferred<Unit>
}

/**
 * Shares the interface's name, so callers build it like a class while receiving the
 * implementation.
 */
internal fun AbortableWorkersManager(
  pluginScope: PluginScope,
  requestInvalidationTimeout: Duration,
): AbortableWorkersManager = AbortableWorkersManagerImpl(
  pluginScope = pluginScope,
  requestInvalidationTimeout = requestInvalidationTimeout,
)
