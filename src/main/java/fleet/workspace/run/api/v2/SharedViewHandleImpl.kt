package fleet.workspace.run.api.v2

import com.jetbrains.rhizomedb.exists

import fleet.common.run.impl.v2.SharedViewRequest
import fleet.kernel.waitFor

class SharedViewHandleImpl(val requestedEntity: SharedViewRequest) : SharedViewHandle {
  override suspend fun join() {
    // suspend till the view request entity is deleted
    waitFor { !requestedEntity.exists() }
  }

  /**
   * Deletion also ends this wait, so a return does not mean the view became active.
   */
  override suspend fun await() {
    // suspend till the view is active or request entity is deleted
    waitFor { !requestedEntity.exists() || requestedEntity.active }
  }

}
