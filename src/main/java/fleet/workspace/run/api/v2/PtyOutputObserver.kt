package fleet.workspace.run.api.v2

import fleet.common.run.api.PtyCommand
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers

public interface PtyOutputObserver {
  public suspend fun appendHistory(line: PtyCommand.AppendHistory)
  public suspend fun updateScreen(screen: PtyCommand.UpdateScreen)
  /**
   * Private companion, so only this interface's own code can reach the logger.
   */
  private companion object {
    internal val logger: KLogger = KLoggers.logger(PtyOutputObserver::class)
  }
}
