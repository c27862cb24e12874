/*
 * Watches the clear timestamp of the PTY owner linked to a subscriber and, whenever a positive
 * value is observed, wipes the terminal's scrollback and screen while holding the text buffer
 * lock. It then pushes the refreshed state to the display.
 */
package fleet.workspace.run.impl.pty

import com.jediterm.terminal.Terminal
import com.jetbrains.rhizomedb.entity
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.impl.PtyOwnerEntity
import fleet.kernel.queryAsFlow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible

internal fun CoroutineScope.launchClearTerminal(
  parent: PtyOutputSubscriberEntity,
  terminalDisplay: FleetTerminalDisplay,
  terminal: Terminal,
) {
  launch {
    queryAsFlow {
      // A missing owner maps to 0, which the filter drops, so only positive timestamps trigger a
      // clear.
      entity(PtyOwnerEntity.ptyAttr, parent)?.clearTimestamp ?: 0L
    }
      .filter { it > 0L }
      .collect {
        runInterruptible {
          val textBuffer = terminalDisplay.terminalTextBuffer
          // The lock spans reading the last line, clearing and re-adding it, and finally releases
          // it even if a step throws.
          textBuffer.lock()
          try {
            with(textBuffer) {
              // Screens using the alternate buffer are left untouched.
              if (!isUsingAlternateBuffer) {
                // Clear scrollback and visible area.
                // The last non-blank line of the screen is kept and put back after clearing.
                val lastNonEmptyLine = (0 until screenBuffer.lineCount)
                  .reversed()
                  .firstOrNull { index -> screenBuffer.getLineText(index).isNotBlank() }
                // The line entry is fetched before clearing, since clearScreenBuffer discards it.
                val lastNonEmptyLineBufferEntry = lastNonEmptyLine?.let { index -> screenBuffer.getLine(index) }
                clearHistory()
                clearScreenBuffer()
                if (lastNonEmptyLineBufferEntry != null) {
                  addLine(lastNonEmptyLineBufferEntry)
                }
                // Row 1 is where the re-added line now sits, and the column is kept.
                terminal.cursorPosition(terminal.cursorX, 1)

                terminalDisplay.sendUpdatedState(true)
              }
            }
          }
          finally {
            textBuffer.unlock()
          }
        }
      }
  }
}
