package fleet.workspace.run.impl

import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.kernel.change
import fleet.workspace.run.api.AlacrittyOutputEntity
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.TerminalOutputEntity

internal object AlacrittyOutputPublisher : OutputPublisher {

  /**
   * Yields null and writes nothing when there is no Alacritty process.
   */
  override suspend fun publishOutput(
    output: RunOutput,
  ): TerminalOutputEntity? = output.alacrittyProcess?.let {
    change {
      // The run node must be a PtyOutputSubscriberEntity here, or the cast throws.
      AlacrittyOutputEntity(output.alacrittyProcess, output.runNodeEntity as PtyOutputSubscriberEntity)
    }
  }
}
