/*
 * A database entity, unique per PtyOutput, that holds the runtime plumbing for one terminal
 * output: its input channel, screen and command flows, and last timestamp. It also holds its
 * owning lifetime and an optional initiating user.
 */
package fleet.workspace.run.api.pty

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing
import com.jetbrains.rhizomedb.RefFlags

import fleet.common.run.api.PtyCommand
import fleet.common.user.UserEntity
import fleet.navigation.common.api.PtyOutput
import fleet.protocol.run.AlacrittyControl

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class PtyOutputEntity(override val eid: Int) : Entity {
  companion object : EntityType<PtyOutputEntity>(PtyOutputEntity::class, ::PtyOutputEntity) {
    /**
     * The UNIQUE index lets entity(ptyOutputAttr, value) find the one entity for a PtyOutput,
     * which withPTYOutput and execWithPty rely on.
     */
    internal val ptyOutputAttr =
      requiredValue("ptyOutput", PtyOutput.serializer(), Indexing.UNIQUE)

    /**
     * With CASCADE_DELETE_BY, this entity is deleted when its lifetime entity is deleted.
     */
    internal val lifetimeAttr =
      requiredRef<Entity>("lifetime", RefFlags.CASCADE_DELETE_BY)

    internal val initiatorAttr =
      optionalRef<UserEntity>("initiator")

    /**
     * The transient attributes hold runtime objects set once in newPtyOutputEntity and shared by
     * every collector of the same PtyOutput.
     */
    internal val inputAttr =
      requiredTransient<Channel<AlacrittyControl>>("input")

    internal val screenFlowAttr =
      requiredTransient<MutableSharedFlow<PtyCommand.UpdateScreen>>("screenFlow")

    internal val commandsFlowAttr =
      requiredTransient<MutableSharedFlow<PtyCommand>>("commandsFlow")

    internal val lastTimestampAttr =
      requiredTransient<MutableStateFlow<Long>>("lastTimestamp")
  }

  val ptyOutput: PtyOutput by ptyOutputAttr
  val input: Channel<AlacrittyControl> by inputAttr
  val screenFlow: MutableSharedFlow<PtyCommand.UpdateScreen> by screenFlowAttr
  val commandsFlow: MutableSharedFlow<PtyCommand> by commandsFlowAttr
  val lastTimestamp: MutableStateFlow<Long> by lastTimestampAttr
  val initiator: UserEntity? by initiatorAttr
}
