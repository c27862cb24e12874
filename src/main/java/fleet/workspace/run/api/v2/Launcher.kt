/*
 * Registers task launchers and launcher modifiers as kernel contributions, and provides two
 * helpers for running launches. The first helper keeps the entities behind shared view handles
 * while a body runs. The second turns a finish reason into a run-node status. Each registration
 * creates a serializer entity next to the entity that holds the implementation.
 */
package fleet.workspace.run.api.v2

import fleet.api.ExitStatus
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.v2.TaskLauncherId
import fleet.common.run.api.v2.TaskLauncherModifier
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.withEntities
import fleet.workspace.run.impl.v2.TaskLaunchModifierSerializerEntity
import fleet.workspace.run.impl.v2.TaskLaunchParamsSerializerEntity
import fleet.workspace.run.impl.v2.TaskLauncherEntity
import fleet.workspace.run.impl.v2.TaskLauncherModifierEntity
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

@ContributionPoint
public fun <L> ContributionScope.taskLauncher(id: TaskLauncherId<L>, taskLauncher: suspend TaskLauncherScope<L>.(TaskLauncherParams<L>) -> Unit) {
  TaskLaunchParamsSerializerEntity(id)
  TaskLauncherEntity(id, taskLauncher)
}

@ContributionPoint
public fun <L, LM> ContributionScope.launcherModifier(launcher: TaskLauncherId<L>, id: TaskLauncherModifier<LM>, impl: suspend TaskLauncherScope<L>.(TaskLauncherParams<L>, LM, suspend (TaskLauncherParams<L>) -> Unit) -> Unit) {
  TaskLaunchModifierSerializerEntity(id, launcher)
  TaskLauncherModifierEntity(launcher, id, impl)
}

internal suspend fun <T> withSharedViews(
  views: Array<SharedViewHandle>,
  body: suspend CoroutineScope.() -> T
): T {
  // Every handle must be a SharedViewHandleImpl, because any other implementation fails this cast.
  val viewEntities = views.map {
    (it as SharedViewHandleImpl).requestedEntity
  }.toTypedArray()

  return withEntities(*viewEntities, body = body)
}

internal fun FinishReason.toRunNodeStatus(inProgress: Boolean): RunNodeStatus {
  // inProgress only chooses Finishing over Finished, and the exit status is the same either way.
  val status: (ExitStatus) -> RunNodeStatus = { exitStatus ->
    if (inProgress) RunNodeStatus.Finishing(exitStatus)
    else RunNodeStatus.Finished(exitStatus)
  }

  return when (this) {
    is FinishReason.Exit -> status(exitStatus)
    is FinishReason.Error -> when (reason) {
      is CancellationException -> status(ExitStatus.Aborted)
      else -> status(ExitStatus.Other)
    }
  }
}
