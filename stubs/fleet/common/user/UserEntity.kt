// Stand-in for the host platform's users: a user of the workspace is an entity.
package fleet.common.user

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

class UserEntity(override val eid: Int) : Entity {
  companion object : EntityType<UserEntity>(UserEntity::class, ::UserEntity)
}
