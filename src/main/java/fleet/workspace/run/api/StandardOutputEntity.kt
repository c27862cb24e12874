package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.run.api.PtyCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.multiplatform.shims.AtomicRef

import kotlinx.coroutines.flow.MutableSharedFlow

data class StandardOutputEntity(override val eid: Int) : Entity {
  val ptyOutputSubscriber : PtyOutputSubscriberEntity by PtyOutputSubscriberEntityAttr

  val historyFlow: MutableSharedFlow<PtyCommand.AppendHistory> by HistoryFlowAttr
  val commandCounter: AtomicRef<Long> by CommandCounterAttr

  companion object : EntityType<StandardOutputEntity>(StandardOutputEntity::class, ::StandardOutputEntity) {
    /**
     * CASCADE_DELETE_BY: this entity is deleted along with its subscriber.
     */
    val PtyOutputSubscriberEntityAttr = requiredRef<PtyOutputSubscriberEntity>("ptyOutputSubscriber", RefFlags.CASCADE_DELETE_BY)

    /**
     * Transient: these attributes hold live in-memory objects, a shared flow and an atomic
     * counter, not serialized values.
     */
    val HistoryFlowAttr = requiredTransient<MutableSharedFlow<PtyCommand.AppendHistory>>("historyFlow")
    val CommandCounterAttr = requiredTransient<AtomicRef<Long>>("commandCounter")
  }
}
