/*
 * Hides where PTY commands are delivered. v1 sends UpdateScreen commands to the entity's screen
 * flow and all other commands to its commands flow, while v2 forwards every command to the
 * collector's sendCommand. Both suspend as long as their target does.
 */
package fleet.workspace.run.impl.pty

import fleet.common.run.api.PtyCommand
import fleet.workspace.run.api.AlacrittyOutputEntity
import fleet.workspace.run.api.pty.PtyOutputCollector

interface PtyEmitter {
  suspend fun emit(command: PtyCommand)

  companion object {

    @Suppress("DEPRECATION")
    @Deprecated("Temporarily until migration to v2, do not use")
    fun v1(alacritty: AlacrittyOutputEntity): PtyEmitter =
      object : PtyEmitter {
        override suspend fun emit(command: PtyCommand) {
          when (command) {
            is PtyCommand.UpdateScreen -> alacritty.screenFlow.emit(command)
            else -> alacritty.commandsFlow.emit(command)
          }
        }
      }

    fun v2(scope: PtyOutputCollector): PtyEmitter =
      object : PtyEmitter {
        override suspend fun emit(command: PtyCommand) {
          scope.sendCommand(command)
        }
      }
  }
}
