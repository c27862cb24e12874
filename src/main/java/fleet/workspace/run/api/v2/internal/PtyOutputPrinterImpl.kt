/*
 * Turns text into PTY commands: each line of a message becomes a history line, colored with index
 * 0 for stdout or 1 for stderr on background 15, followed by a screen update. An atomic counter
 * per instance numbers each line, and that number stamps both commands.
 */
package fleet.workspace.run.api.v2.internal

import fleet.api.exec.Line
import fleet.api.exec.LineChunk
import fleet.api.exec.PtyColor
import fleet.api.exec.ScreenState
import fleet.common.run.api.PtyCommand
import fleet.multiplatform.shims.AtomicRef
import fleet.util.incrementAndGet
import fleet.workspace.run.api.v2.PtyOutputScope

internal class PtyOutputPrinterImpl(
  val scope: PtyOutputScope<*, *>,
) : PtyOutputPrinter {
  private val commandCounter = AtomicRef<Long>(0)

  override suspend fun appendStdout(message: String) {
    appendString(message, 0)
  }

  override suspend fun appendStderr(message: String) {
    appendString(message, 1)
  }

  private suspend fun appendString(message: String, fgColor: Int) {
    // A trailing newline yields an empty last element, so "a\n" sends two lines, "a" and "".
    val lines = message.lines()
    lines.forEachIndexed { index, l ->
      appendLine(Line(listOf(LineChunk(l,
                                       foreground = PtyColor.Indexed(fgColor),
                                       background = PtyColor.Indexed(15),
                                       0)),
                      softWrapped = index == lines.size - 1)
      )
    }
  }

  private suspend fun appendLine(line: Line) {
    // the running counter serves as both the command number and the timestamp
    val nextLineNumber = commandCounter.incrementAndGet()
    scope.sendCommand(PtyCommand.AppendHistory(
      line = line,
      lineNumber = nextLineNumber,
      timestamp = nextLineNumber,
    ))
    // Each history line is paired with an empty screen update that carries the same timestamp.
    scope.sendCommand(PtyCommand.UpdateScreen(
      screen = ScreenState.empty,
      timestamp = nextLineNumber,
    ))
  }
}
