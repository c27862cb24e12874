/*
 * Launches tasks through the legacy run API. A single task goes through start, several through
 * startSequence, and in both cases the wait for completion is handed to a saga bound to the
 * resulting run node. start folds the preprocessors over the task, calls the first launcher
 * registered for its type, calls every output publisher and chains the output processors.
 * startSequence runs children one by one under a sequential node, passing its terminal size and
 * progress to them.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.Attributes
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.getRequired

import fleet.api.ExitStatus
import fleet.common.run.api.RunApi
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.run.impl.PtyOwnerEntity
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.kernel.plugins.PluginScope
import fleet.kernel.queryAsFlow
import fleet.kernel.saga
import fleet.protocol.run.RunTask
import fleet.protocol.run.TaskType
import fleet.util.UID
import fleet.workspace.run.api.ALL_RUN_CONFIGURATIONS
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.RunTaskOutputProcessor
import fleet.workspace.run.api.RunTaskPreprocessor

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The legacy launch: each task goes through the preprocessors, the launcher of its type, the output publishers and the
 * output processors; several tasks run one after another under one sequential run node.
 */
@Suppress("DEPRECATION")
internal class RunApiImpl(private val pluginScope: PluginScope) : RunApi {
  private val outputPublishers: List<OutputPublisher> = listOf(AlacrittyOutputPublisher)

  override suspend fun launch(tasks: List<RunTask>): UID {
    // An empty list fails with IllegalArgumentException.
    require(tasks.isNotEmpty()) { "No run task to launch" }
    // start always returns a task, so startSequence runs only for two or more tasks.
    val runningTask = tasks.singleOrNull()?.let { start(it) } ?: startSequence(tasks)
    pluginScope.saga(runningTask.runNodeEntity) { runningTask.waitForTaskAndComplete() }
    return deprecatedUid(runningTask.runNodeEntity)
  }

  private suspend fun start(task: RunTask): SingleRunningTask {
    // Each preprocessor gets the previous one's result, so the type may change; the launcher is
    // looked up by the preprocessed type.
    val runTask = contributions(RunTaskPreprocessor.TypeAttr, task.type) { it.order }.fold(task) { t, preprocessor -> preprocessor.preprocess(t) }
    // Only the first launcher found for the type is used; none fails with
    // IllegalArgumentException.
    val launcher = requireNotNull(entities(RunTaskLauncher.TypeAttr, runTask.type).firstOrNull()) { "No launcher for ${runTask.type}" }
    var output = launcher.launch(runTask)
    outputPublishers.forEach { it.publishOutput(output) }
    val completionJobs = mutableListOf<Job>()
    // Each processor gets the output returned by the previous one, and its optional completion job
    // is kept for the wait.
    contributions(RunTaskOutputProcessor.TypeAttr, runTask.type) { it.order }.forEach { processor ->
      val result = processor.processOutput(runTask, output)
      output = result.newOutput
      result.completionJob?.let(completionJobs::add)
    }
    return SingleRunningTask(runTask, output.runNodeEntity, completionJobs)
  }

  /**
   * A child starts once the previous one has succeeded; the sequence ends with the status of the last finished child,
   * or `Finished(Other)` when a child cannot be launched.
   */
  private suspend fun startSequence(tasks: List<RunTask>): SequentialRunningTask {
    val sequence = change { CreateSequentialRunNode(tasks.first())(this) }
    pluginScope.saga(sequence) {
      // The size of the sequence's terminal goes to each of its children.
      val terminalOwner = launch {
        // Emits again whenever the sequence's pty owner or its nodes change, so children attached
        // later also get the owner, rows and columns.
        queryAsFlow {
          entity(PtyOwnerEntity.ptyAttr, sequence)?.let { Triple(it.getRequired(PtyOwnerEntity.ownerAttr), it.rows, it.columns) } to sequence.nodes
        }.collect { (owner, nodes) ->
          owner?.let { (user, rows, columns) -> change { nodes.forEach { PropagateTerminalOwner(it, user, rows, columns)(this) } } }
        }
      }
      var last: RunNodeEntity? = null
      try {
        for ((i, task) in tasks.withIndex()) {
          // The next task is started only if the previous child succeeded.
          if (last != null && last.status != RunNodeStatus.succeed) break
          val child = start(task)
          change {
            child.runNodeEntity[RunNodeEntity.orderAttr] = i
            child.runNodeEntity[RunNodeEntity.sequenceAttr] = sequence
            // Progress is the share of tasks started: with 4 tasks, starting child 2 sets 0.5.
            PropagateProgressChange(i.toFloat() / tasks.size, sequence)(this)
          }
          child.waitForTaskAndComplete()
          last = child.runNodeEntity
        }
      }
      catch (e: Exception) {
        // Cancellation is rethrown, while the finally block still sets the final status.
        if (e is CancellationException) throw e
        logger.warn(e) { "${sequence.title} stopped" }
        // A null last makes the sequence end as Finished(Other).
        last = null
      }
      finally {
        terminalOwner.cancel()
        // NonCancellable lets the final status be written even when the saga is cancelled.
        withContext(NonCancellable) {
          change {
            if (sequence.exists()) {
              PropagateProgressChange(null, sequence)(this)
              sequence[RunNodeEntity.statusAttr] = last?.takeIf { it.exists() }?.status ?: RunNodeStatus.Finished(ExitStatus.Other)
            }
          }
        }
      }
    }
    // The returned task carries the first task and the sequence node.
    return SequentialRunningTask(tasks.first(), sequence)
  }
}

/**
 * Entities for the type come first, then those for ALL_RUN_CONFIGURATIONS; distinct avoids listing
 * a group twice when the type is that value. Each group is sorted on its own, with a missing order
 * counting as 0, so a type-specific entry with order 5 still comes before a general one with order
 * 1.
 */
private fun <E : Entity> contributions(typeAttr: Attributes<E>.Attribute<TaskType>, type: TaskType, order: (E) -> Int?): List<E> =
  listOf(type, ALL_RUN_CONFIGURATIONS).distinct().flatMap { t -> entities(typeAttr, t).sortedBy { order(it) ?: 0 } }
