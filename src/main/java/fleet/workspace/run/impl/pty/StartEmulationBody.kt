package fleet.workspace.run.impl.pty

import com.jediterm.terminal.Terminal
import com.jediterm.terminal.TtyBasedArrayDataStream
import com.jediterm.terminal.TtyConnector
import com.jediterm.terminal.emulator.JediEmulator
import fleet.workspace.run.api.PtyOutputEntity
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

/**
 * Emulates the process output until it ends, while clears and resizes are applied alongside.
 * Closing the display at the end lets the IO side finish and move the last screen to history.
 */
internal suspend fun startEmulationBody(
  connector: FleetConnector,
  terminal: Terminal,
  display: FleetTerminalDisplay,
  entity: PtyOutputEntity,
): Unit = coroutineScope {
  val logger = TerminalLogger.logger
  val clearJob = launch {
    performClear(entity, display, terminal)
  }
  val resizeJob = launch {
    performResize(entity, connector, display, terminal)
  }
  try {
    // The data stream asks the connector for more only once the emulator has handled every char of
    // the previous chunk, so each read first publishes the screen that chunk produced.
    val publishingConnector = object : TtyConnector by connector {
      override fun read(buf: CharArray, offset: Int, length: Int): Int {
        display.sendUpdatedStateWithLock()
        return connector.read(buf, offset, length)
      }
    }
    val emulator = JediEmulator(TtyBasedArrayDataStream(publishingConnector), terminal)
    if (logger.isDebugEnabled) {
      logger.debug("starting emulation of $entity")
    }
    runInterruptible {
      consumeEmulator(emulator)
    }
    if (logger.isDebugEnabled) {
      logger.debug("output of $entity ended")
    }
  }
  finally {
    display.close()
    clearJob.cancel()
    resizeJob.cancel()
  }
}
