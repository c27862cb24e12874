// Stand-in for the host platform's run output API: entities that outputs attach to, and progress outputs.
package fleet.common.run.api.output

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.entity
import kotlinx.serialization.builtins.serializer

/** An entity whose output clients can attach to. */
interface PtyOutputSubscriberEntity : Entity {
  companion object : Mixin<PtyOutputSubscriberEntity>(PtyOutputSubscriberEntity::class)
}

/** The progress (0..1) shown for a subscriber. */
class ProgressOutputEntity(override val eid: Int) : Entity {
  companion object : EntityType<ProgressOutputEntity>(ProgressOutputEntity::class, ::ProgressOutputEntity) {
    val ratioAttr = requiredValue("ratio", Float.serializer())
    val ptyOutputSubscriberEntityAttr = requiredRef<PtyOutputSubscriberEntity>("ptyOutputSubscriber", RefFlags.CASCADE_DELETE_BY)
  }
}

val PtyOutputSubscriberEntity.progressOutputEntity: ProgressOutputEntity?
  get() = entity(ProgressOutputEntity.ptyOutputSubscriberEntityAttr, this)
