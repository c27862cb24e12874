// Stand-in for the terminal emulator library's lines buffer: an ordered list of terminal lines (screen or history).
package com.jediterm.terminal.model

class LinesBuffer {
  private val lines = ArrayList<TerminalLine>()

  val lineCount: Int get() = lines.size

  /** The line at [row]; a row past the end reads as an empty line. */
  fun getLine(row: Int): TerminalLine = lines.getOrNull(row) ?: TerminalLine()

  fun getLineText(row: Int): String = getLine(row).text

  fun clearAll() {
    lines.clear()
  }

  fun addLine(line: TerminalLine) {
    lines.add(line)
  }

  internal fun removeFirst(): TerminalLine = lines.removeAt(0)

  internal fun removeLast(): TerminalLine = lines.removeAt(lines.size - 1)

  /** The line at [row], adding empty lines up to it when the buffer is shorter. */
  internal fun lineForWrite(row: Int): TerminalLine {
    while (lines.size <= row) lines.add(TerminalLine())
    return lines[row]
  }

  override fun toString(): String = lines.joinToString("\n")
}
