/*
 * Looks up process info on each call by casting the subscriber to a run node, which throws if it
 * is another type.
 */
package fleet.workspace.run.impl.pty

import fleet.common.run.api.ProcessInfoEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.processInfoEntity
import fleet.workspace.run.api.TerminalOutputEntity

class TerminalCommandsProcessInfo(private val terminalOutput: TerminalOutputEntity) : () -> ProcessInfoEntity? {
  override fun invoke(): ProcessInfoEntity? = (terminalOutput.ptyOutputSubscriberEntity as RunNodeEntity).processInfoEntity
}
