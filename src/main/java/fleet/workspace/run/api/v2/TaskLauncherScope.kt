/*
 * Defines what task-launching code receives: a coroutine scope tied to one launch step, a way to
 * report the task's status, and a way to request shared views it can then wait on.
 */
package fleet.workspace.run.api.v2

import fleet.common.run.api.v2.LaunchStepEntity
import fleet.navigation.common.api.ViewLocation

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.KSerializer

sealed interface TaskLauncherScope<L> : CoroutineScope {

  val completionSignal: Job // todo: do I need it here?

  val statusHandler: StatusHandler

  val launchStepEntity: LaunchStepEntity<L>

  // todo: add viewId
  suspend fun <T> displayView(location: ViewLocation<T>, serializer: KSerializer<T>): SharedViewHandle
}
