/*
 * Serves attach, resize and clear requests for a pty output given by its UID. Each request first
 * resolves the matching PtyOutputEntity, then sends control messages into that entity's input
 * channel. Attach starts a saga bound to the entity that forwards every stdin command as input. It
 * returns the terminal command flow built from the entity's commands and screen flows, and cancels
 * the forwarding saga once that flow completes.
 */
package fleet.workspace.run.impl.v2

import com.jetbrains.rhizomedb.entity
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.v2.internal.AttachApiV2
import fleet.common.user.UserEntity
import fleet.kernel.DurableRef
import fleet.kernel.saga
import fleet.kernel.withEntities
import fleet.kernel.plugins.PluginScope
import fleet.kernel.rete.first
import fleet.kernel.rete.lookup
import fleet.kernel.rete.queryOf
import fleet.navigation.common.api.PtyOutput
import fleet.protocol.run.AlacrittyControl
import fleet.util.UID
import fleet.workspace.run.api.pty.PtyOutputEntity
import fleet.workspace.run.impl.pty.terminalCommandsV2
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.onCompletion

class AttachApiImpl(private val pluginScope: PluginScope) : AttachApiV2 {
  override suspend fun attach(
    ptyOutput: UID,
    stdin: Flow<StdinCommand>,
    lastTimestamp: Long,
  ): Flow<List<PtyCommand>> = withPtyEntity(ptyOutput) { ptyEntity ->
    // forward stdin to the pty while the output is attached and the entity lives
    val stdinForwarding = pluginScope.saga(ptyEntity) {
      stdin.collect { cmd ->
        ptyEntity.input.send(AlacrittyControl.Input(cmd.data))
      }
    }
    // onCompletion runs whether the flow ends normally, fails or is cancelled by its collector, so
    // stdin forwarding stops in every one of those cases.
    terminalCommandsV2(ptyEntity.commandsFlow, ptyEntity.screenFlow, lastTimestamp).onCompletion { stdinForwarding.cancel() }
  }

  override suspend fun resize(ptyOutput: UID, requester: DurableRef<UserEntity>?, columns: Int, rows: Int) = withPtyEntity(ptyOutput) { ptyEntity ->
    val initiator = ptyEntity.initiator
    // A resize goes through only when the pty has no initiator or the requester dereferences to
    // that initiator; a null requester is refused whenever an initiator is set.
    if (initiator == null || initiator == requester?.derefOrNull()) {
      ptyEntity.input.send(AlacrittyControl.Resize(columns, rows))
    }
  }

  override suspend fun clear(ptyOutput: UID): Unit = withPtyEntity(ptyOutput) { ptyEntity ->
    ptyEntity.input.send(AlacrittyControl.ClearScreen)
  }

  // waits for the pty entity to appear if it is not there yet
  private suspend fun <R> withPtyEntity(ptyOutput: UID, f: suspend CoroutineScope.(PtyOutputEntity) -> R) : R {
    val ptyEntity = entity(PtyOutputEntity.ptyOutputAttr, PtyOutput(ptyOutput))
                    ?: queryOf(PtyOutput(ptyOutput)).lookup(PtyOutputEntity.ptyOutputAttr).first()
    return withEntities(ptyEntity) {
      f(ptyEntity)
    }
  }
}
