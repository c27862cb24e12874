/*
 * Wraps a task launcher so that, unless the modifier allows parallel runs, other non-terminal
 * launches of the same task are handled first. If one exists, the user is asked through a shared
 * NoParallelRunEntity and any answer but replace finishes this launch as aborted. Otherwise all
 * other running launches are aborted through LauncherApi before the next launcher runs.
 */
package fleet.workspace.run.api.v2

import fleet.common.run.api.isTerminal
import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.api.v2.TaskLauncherId
import fleet.common.run.api.v2.TaskLauncherParams
import fleet.common.run.api.v2.allowParallelRunLauncherModifier
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.run.impl.v2.NoParallelRunEntity
import fleet.common.topology.each
import fleet.kernel.change
import fleet.kernel.plugins.ContributionPoint
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.first
import fleet.kernel.rete.getOrNull
import fleet.kernel.shared
import fleet.kernel.tryWithEntities
import fleet.kernel.waitForNotNull
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

internal object AllowParallelRun {
  val logger: KLogger = KLoggers.logger(AllowParallelRun::class)
}

@ContributionPoint
fun <L> ContributionScope.allowParallelRunLauncherModifier(id: TaskLauncherId<L>) =
  launcherModifier(id, allowParallelRunLauncherModifier) { params, modifier, nextLauncher ->
    if (!modifier.allowParallelRun) {
      // Only the first other running launch is shown to the user.
      val otherInstance = getOtherRunning().firstOrNull()
      if (otherInstance != null) {
        // ask the user whether the running instance should be replaced
        val result = tryWithEntities(otherInstance) {
          val notificationEntity = change {
            shared {
              NoParallelRunEntity.new {
                it[NoParallelRunEntity.launchStepEntityAttr] = otherInstance
              }
            }
          }

          // Suspends until the user's answer is written to the notification entity.
          waitForNotNull {
            notificationEntity.result
          }
        }

        val userDecision = result.getOrNull()
        // Any decision other than REPLACE_OTHER, including null, aborts this launch instead of the
        // running one.
        if (userDecision != NoParallelRunEntity.Result.REPLACE_OTHER) {
          AllowParallelRun.logger.info { "Aborting parallel launch of ${launchStepEntity.taskIdentifier} because of user response: $userDecision" }
          statusHandler.finish(FinishReason.Aborted)
          return@launcherModifier
        }
      }

      val launcherApi = each(LauncherApi).first().api
      // The list is queried again so that every other running launch is aborted, not only the one
      // shown.
      getOtherRunning().forEach { launchStepEntity ->
        launcherApi.abortAndCleanupLaunch(launchStepEntity.launchEntity.launchUid, 5)
      }
    }

    nextLauncher(params)
  }

/**
 * Matches the same task identifier, skipping this launch's own uid.
 */
private fun TaskLauncherScope<*>.getOtherRunning(): List<LaunchStepEntity<*>> = LaunchStepEntity.entities(launchStepEntity.taskIdentifier).filter {
  it.launchEntity.launchUid != launchStepEntity.launchUid
  && !it.status.isTerminal //filter out the terminal ones
}
