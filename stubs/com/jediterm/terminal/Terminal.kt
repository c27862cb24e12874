// Stand-in for the terminal emulator library's terminal: the operations the emulator performs.
package com.jediterm.terminal

import com.jediterm.core.util.TermSize

interface Terminal {
  /** The cursor's column, 1-based. */
  val cursorX: Int

  /** Moves the cursor to column [x] and row [y], both 1-based, clamped to the screen. */
  fun cursorPosition(x: Int, y: Int)

  fun resize(newTermSize: TermSize, origin: RequestOrigin)

  /** Writes printable characters at the cursor, wrapping at the right edge. */
  fun writeCharacters(text: String)

  fun carriageReturn()

  /** Line feed: the next row, same column; scrolls the screen when on the last row. */
  fun newLine()

  fun backspace()

  fun horizontalTab()

  fun beep()

  fun setModeEnabled(mode: TerminalMode, enabled: Boolean)

  fun useAlternateBuffer(enabled: Boolean)

  fun setWindowTitle(title: String)
}
