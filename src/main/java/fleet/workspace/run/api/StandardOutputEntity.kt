/*
 * Defines an entity that links a PTY output subscriber to an in-memory history flow and a command
 * counter.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.run.api.PtyCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.multiplatform.shims.AtomicRef

import kotlinx.coroutines.flow.MutableSharedFlow

data class StandardOutputEntity(override val eid: Int) : Entity {
  val ptyOutputSubscriber : PtyOutputSubscriberEntity by ptyOutputSubscriberEntityAttr

  val historyFlow: MutableSharedFlow<PtyCommand.AppendHistory> by historyFlowAttr
  val commandCounter: AtomicRef<Long> by commandCounterAttr

  companion object : EntityType<StandardOutputEntity>(StandardOutputEntity::class, ::StandardOutputEntity) {
    /**
     * CASCADE_DELETE_BY: deleting the referenced subscriber also deletes this entity.
     */
    val ptyOutputSubscriberEntityAttr = requiredRef<PtyOutputSubscriberEntity>("ptyOutputSubscriber", RefFlags.CASCADE_DELETE_BY)

    /**
     * Transient attributes hold live objects, such as this flow and the counter, that are not
     * serialized, so they exist only in this process.
     */
    val historyFlowAttr = requiredTransient<MutableSharedFlow<PtyCommand.AppendHistory>>("historyFlow")
    val commandCounterAttr = requiredTransient<AtomicRef<Long>>("commandCounter")
  }
}
