/*
 * Defines an entity pairing a priority with an in-memory OutputAttacher, and a factory that
 * creates one inside a change.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType

import kotlinx.serialization.builtins.serializer

data class OutputAttacherEntity(override val eid: EID) : Entity {
  val priority: Int by priorityAttr
  val attacher: OutputAttacher by attacherAttr

  companion object : EntityType<OutputAttacherEntity>(OutputAttacherEntity::class, ::OutputAttacherEntity) {
    val priorityAttr = requiredValue("priority", Int.serializer())
    /**
     * A required transient attribute: the attacher object is stored as is, not through a
     * serializer.
     */
    val attacherAttr = requiredTransient<OutputAttacher>("attacher")
  }
}

/**
 * Needs a ChangeScope, so it can only run inside a change; both required attributes are set at
 * creation.
 */
fun ChangeScope.OutputAttacherEntity(priority: Int, attacher: OutputAttacher): OutputAttacherEntity =
  OutputAttacherEntity.new {
    it[OutputAttacherEntity.priorityAttr] = priority
    it[OutputAttacherEntity.attacherAttr] = attacher
  }
