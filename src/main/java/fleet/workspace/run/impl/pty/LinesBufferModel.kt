package fleet.workspace.run.impl.pty

import com.jediterm.terminal.model.LinesBuffer
import fleet.api.exec.Line
import fleet.api.exec.LineChunk
import fleet.api.exec.PtyColor

/**
 * One Line per buffered row, in order. The emulator keeps no styles, so each row is a single chunk
 * in the default colours. The caller must hold the text buffer lock.
 */
internal fun LinesBuffer.toFleetModel(): List<Line> =
  (0 until lineCount).map { row ->
    val line = getLine(row)
    Line(
      cells = listOf(LineChunk(
        text = line.text,
        foreground = PtyColor.Indexed(0),
        background = PtyColor.Indexed(15),
        flags = 0
      )),
      softWrapped = line.isWrapped
    )
  }
