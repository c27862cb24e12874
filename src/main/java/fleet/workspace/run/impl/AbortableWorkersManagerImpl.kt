package fleet.workspace.run.impl

import fleet.kernel.plugins.PluginScope
import fleet.util.Either
import fleet.util.UID
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlin.time.Duration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Tracks coroutine workers by UID and stops them in two phases: it first cancels the worker's
 * completion signal, then cancels the job itself.
 */
internal class AbortableWorkersManagerImpl(
  private val pluginScope: PluginScope,
  private val requestInvalidationTimeout: Duration,
) : AbortableWorkersManager {

  companion object {
    private val logger: KLogger = KLoggers.logger(AbortableWorkersManagerImpl::class)
  }

  /**
   * Holds ids marked by abortAndCleanupWorker; launchWorker refuses any marked id.
   */
  private val cleanupUIDs = ConcurrentHashMap.newKeySet<UID>()

  /**
   * Maps each id to the SupervisorJob handed to its worker; cancelling it asks the worker to
   * finish on its own.
   */
  private val completionSignals = ConcurrentHashMap<UID, Job>()

  private val workerJobs = ConcurrentHashMap<UID, Job>()

  private val mutex = Mutex()

  override suspend fun launchWorker(workerId: UID, worker: suspend (CoroutineScope, Job) -> Unit): Either<WorkerAlreadyAborted, Job> {
    if (cleanupUIDs.contains(workerId)) {
      return Either.error(WorkerAlreadyAborted)
    }

    // Child of the plugin scope's job, so it is also cancelled when that scope ends.
    val completionJob = SupervisorJob(pluginScope.coroutineContext.job)
    // A second launch for a live id starts nothing and returns the first worker's signal.
    if (completionSignals.putIfAbsent(workerId, completionJob) != null) {
      return Either.value(completionSignals.getValue(workerId))
    }

    mutex.withLock {
      // Checked again under the lock because the mark can arrive after the first check; the signal
      // just registered is then removed and cancelled.
      if (cleanupUIDs.contains(workerId)) {
        completionSignals.remove(workerId)
        completionJob.cancel()
        return Either.error(WorkerAlreadyAborted)
      }
      val workerJob = pluginScope.launch {
        worker(this, completionJob)
      }
      workerJobs[workerId] = workerJob
      // Logs failures other than cancellation, and removes the id from both maps however the job
      // ends.
      workerJob.invokeOnCompletion { cause ->
        if (cause != null && cause !is CancellationException) {
          logger.error(cause) { "Worker $workerId execution failed" }
        }
        completionSignals.remove(workerId)
        workerJobs.remove(workerId)
      }
    }
    return Either.value(completionJob)
  }

  override fun isAborted(workerId: UID): Boolean {
    return cleanupUIDs.contains(workerId)
  }

  override suspend fun abortWorker(workerId: UID, gracefulShutdown: Duration, followup: suspend () -> Unit): Deferred<Unit> {
    return pluginScope.async {
      abortWorkerAndJoin(workerId, gracefulShutdown)
      followup()
    }
  }

  override suspend fun abortAndCleanupWorker(workerId: UID, gracefulShutdown: Duration, cleanup: suspend () -> Unit): Deferred<Unit> {
    // Added before the mutex is taken, so a concurrent launch either sees the mark or has already
    // registered its job.
    cleanupUIDs.add(workerId)
    // Forget the abort mark after a while unless a worker was started for this id
    pluginScope.launch {
      delay(requestInvalidationTimeout)
      mutex.withLock {
        if (!workerJobs.containsKey(workerId)) {
          cleanupUIDs.remove(workerId)
        }
      }
    }
    return pluginScope.async {
      // Wait until a launch that is in progress has registered its job
      mutex.withLock { }
      abortWorkerAndJoin(workerId, gracefulShutdown)
      cleanup()
    }
  }

  private suspend fun abortWorkerAndJoin(uid: UID, gracefulShutdown: Duration) {
    // With no registered worker this returns at once, and the followup or cleanup still runs.
    val completionSignal = completionSignals[uid] ?: return
    val workerJob = workerJobs[uid] ?: return

    completionSignal.cancel()

    // A zero period skips the wait and cancels at once.
    if (gracefulShutdown.isPositive()) {
      // A non-null result means the worker ended within the period after its signal was cancelled.
      if (withTimeoutOrNull(gracefulShutdown) {
          workerJob.join()
        } != null) {
        return
      }
    }

    // Forces cancellation when the period is zero or has run out, for example a 5-second period
    // with the worker still running.
    workerJob.cancelAndJoin()
  }
}
