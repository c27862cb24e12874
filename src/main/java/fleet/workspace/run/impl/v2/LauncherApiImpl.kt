package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.exists
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.isTerminal
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.run.api.v2.internal.SerializableLaunchStrategy
import fleet.common.run.api.v2.internal.SerializableTaskLaunchDescription
import fleet.common.user.UserEntity
import fleet.kernel.DurableRef
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.shared
import fleet.util.UID
import fleet.workspace.run.api.v2.FinishReason
import fleet.workspace.run.api.v2.TaskLauncherScopeImpl
import fleet.workspace.run.api.v2.toRunNodeStatus
import fleet.workspace.run.impl.AbortableWorkersManager
import kotlin.coroutines.cancellation.CancellationException
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Runs launch strategies as workers keyed by the launch uid: each task goes through its modifiers
 * in the description's order, then its launcher.
 */
internal class LauncherApiImpl(private val pluginScope: PluginScope) : LauncherApi {
  private val workers = AbortableWorkersManager(pluginScope, 10.seconds)

  override suspend fun launch(launchUid: UID, strategy: SerializableLaunchStrategy, initiator: DurableRef<UserEntity>?) {
    val launch = decode(strategy)
    change {
      shared {
        val launchEntity = LaunchEntity.new {
          it[LaunchEntity.launchUidAttr] = launchUid
          it[LaunchEntity.initiatorAttr] = initiator?.derefOrNull()
        }
        strategy.descriptions().forEach { description -> LaunchStepEntity(launchEntity, description) }
      }
    }
    val worker = workers.launchWorker(launchUid) { completionSignal ->
      try {
        run(launch, launchUid, completionSignal)
      }
      finally {
        finishUnfinished(launchUid)
      }
    }
    if (worker.isError) {
      finishUnfinished(launchUid)
    }
  }

  override suspend fun abortAndCleanupLaunch(launchUid: UID, gracefulShutdownSeconds: Int) {
    workers.abortAndCleanupWorker(launchUid, gracefulShutdownSeconds.seconds) {
      finishUnfinished(launchUid)
    }.await()
  }

  /** Steps that never finished, because they were aborted or never started, end aborted. */
  private suspend fun finishUnfinished(launchUid: UID) {
    change {
      entities(LaunchEntity.launchUidAttr, launchUid).flatMap { it.steps }.filter { !it.status.isTerminal }.forEach {
        it[LaunchStepEntity.statusAttr] = FinishReason.Aborted.toRunNodeStatus(inProgress = false)
      }
    }
  }

  /** Returns whether every task of the strategy succeeded. */
  private suspend fun run(strategy: LaunchStrategyWithLauncher, launchUid: UID, completionSignal: Job): Boolean =
    when (strategy) {
      is LaunchStrategyWithLauncher.Sequentially ->
        strategy.tasks.all { runTask(it, launchUid, completionSignal) }
        && strategy.childStrategies.all { run(it, launchUid, completionSignal) }
      is LaunchStrategyWithLauncher.InParallel -> coroutineScope {
        (strategy.tasks.map { async { runTask(it, launchUid, completionSignal) } }
         + strategy.childStrategies.map { async { run(it, launchUid, completionSignal) } }).awaitAll().all { it }
      }
    }

  @Suppress("UNCHECKED_CAST")
  private suspend fun runTask(task: TaskLauncherWithParams<Any?>, launchUid: UID, completionSignal: Job): Boolean = coroutineScope {
    val step = LaunchStepEntity.entities(task.taskIdentifier).first { it.launchUid == launchUid } as LaunchStepEntity<Any?>
    val scope = TaskLauncherScopeImpl(this, step, completionSignal)
    val params = TaskLauncherParams(task.task, task.modifiers.associate { it.modifier.kind to it.modifierParams })
    // The first modifier is outermost; a modifier that does not call next stops the chain.
    var next: suspend (TaskLauncherParams<*>) -> Unit = { p -> task.taskLauncher(scope, p as TaskLauncherParams<Any?>) }
    for (modifier in task.modifiers.asReversed()) {
      val inner = next
      next = { p -> modifier.impl(scope, p, modifier.modifierParams, inner) }
    }
    val statusHandler = scope.statusHandler
    try {
      statusHandler.running()
      next(params)
      if (!statusHandler.isFinished) {
        statusHandler.finish(statusHandler.finishingReason ?: FinishReason.Succeed)
      }
    }
    catch (e: Throwable) {
      statusHandler.finish(FinishReason.Error(e))
      if (e is CancellationException) throw e
    }
    step.exists() && step.status == RunNodeStatus.Finished(fleet.api.ExitStatus.ExitCode(0))
  }
}

private fun SerializableLaunchStrategy.descriptions(): List<SerializableTaskLaunchDescription> =
  tasks + childStrategies.flatMap { it.descriptions() }
