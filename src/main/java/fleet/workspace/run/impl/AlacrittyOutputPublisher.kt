/*
 * Publishes a run's Alacritty process as terminal output by creating an AlacrittyOutputEntity
 * inside a database change, and returns null when the output has no such process.
 */
package fleet.workspace.run.impl

import fleet.kernel.change
import fleet.workspace.run.api.AlacrittyOutputEntity
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.TerminalOutputEntity

internal object AlacrittyOutputPublisher : OutputPublisher {

  override suspend fun publishOutput(
    output: RunOutput,
  ): TerminalOutputEntity? = output.alacrittyProcess?.let {
    change {
      AlacrittyOutputEntity(output.alacrittyProcess, output.runNodeEntity)
    }
  }
}
