package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.impl.v2.SharedViewRequest
import fleet.kernel.DurableEntityType

/**
 * Links a launch entity to its view request; removed when either referenced entity is deleted.
 */
class LaunchViewEntity(override val eid: Int) : Entity {
  companion object : DurableEntityType<LaunchViewEntity>(LaunchViewEntity::class, ::LaunchViewEntity) {
    /**
     * Both references are required, so every link always names exactly one launch and one view
     * request.
     */
    val launchEntityAttr = requiredRef<LaunchEntity>("launchEntity", RefFlags.CASCADE_DELETE_BY)
    val viewRequestAttr = requiredRef<SharedViewRequest>("viewRequest", RefFlags.CASCADE_DELETE_BY)
  }
}
