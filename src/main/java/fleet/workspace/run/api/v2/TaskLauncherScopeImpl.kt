/*
 * Implements the launcher scope by passing coroutine work to a given scope and writing view
 * requests to the shared store. A view request is created and linked to its launch within one
 * change, and the returned handle then waits on that request entity.
 */
package fleet.workspace.run.api.v2

import fleet.common.run.api.v2.LaunchStepEntity
import fleet.common.run.impl.v2.SharedViewRequest
import fleet.kernel.change
import fleet.kernel.shared
import fleet.navigation.common.api.ViewLocation
import fleet.workspace.run.impl.v2.LaunchViewEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.serialization.KSerializer

class TaskLauncherScopeImpl<L>(
  val coroutineScope: CoroutineScope,
  override val launchStepEntity: LaunchStepEntity<L>,
  override val completionSignal: Job,
) : TaskLauncherScope<L>, CoroutineScope by coroutineScope {

  /**
   * Status reports are keyed by this step's launch id and task identifier, and they share the
   * completion job.
   */
  override val statusHandler = StatusHandlerImpl(launchStepEntity.launchUid, launchStepEntity.taskIdentifier, completionSignal)

  override suspend fun <T> displayView(location: ViewLocation<T>, serializer: KSerializer<T>): SharedViewHandle {
    val requestedEntity = change {
      shared {
        SharedViewRequest(
          location.id,
          location.location,
          serializer
        )
      }.also { viewRequest ->
        // link the view request to the launch
        new(LaunchViewEntity) {
          it[LaunchViewEntity.launchEntityAttr] = launchStepEntity.launchEntity
          it[LaunchViewEntity.viewRequestAttr] = viewRequest
        }
      }
    }
    return SharedViewHandleImpl(requestedEntity)
  }

}
