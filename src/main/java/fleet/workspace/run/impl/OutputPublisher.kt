package fleet.workspace.run.impl

import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.TerminalOutputEntity

internal interface OutputPublisher {
  /**
   * Creates the output entity for what the launcher started, or returns null when the output is not of its kind.
   */
  suspend fun publishOutput(output: RunOutput): TerminalOutputEntity?
}
