// Stand-in for the terminal emulator library's terminal model: writes text at a cursor into the text buffer and tells the display.
package com.jediterm.terminal.model

import com.jediterm.core.util.TermSize
import com.jediterm.terminal.RequestOrigin
import com.jediterm.terminal.Terminal
import com.jediterm.terminal.TerminalDisplay
import com.jediterm.terminal.TerminalMode

/**
 * Keeps a 0-based cursor (x in 0..width, where x == width means the next character wraps first;
 * y in 0 until height). Every change happens under the text buffer's lock.
 */
class JediTerminal(
  private val display: TerminalDisplay,
  private val textBuffer: TerminalTextBuffer,
  private val styleState: StyleState,
) : Terminal {
  private var x = 0
  private var y = 0
  private var savedCursor: Pair<Int, Int>? = null
  private val modes = mutableSetOf<TerminalMode>()

  override val cursorX: Int get() = textBuffer.withLock { minOf(x, textBuffer.width - 1) + 1 }

  fun isModelEnabled(mode: TerminalMode): Boolean = textBuffer.withLock { mode in modes }

  override fun setModeEnabled(mode: TerminalMode, enabled: Boolean) = textBuffer.withLock {
    if (enabled) modes.add(mode) else modes.remove(mode)
    Unit
  }

  override fun cursorPosition(x: Int, y: Int) = textBuffer.withLock {
    moveCursor(x - 1, y - 1)
  }

  override fun resize(newTermSize: TermSize, origin: RequestOrigin) = textBuffer.withLock {
    val scrolled = textBuffer.resize(newTermSize.columns, newTermSize.rows, y + 1)
    if (scrolled > 0) display.scrollArea(1, newTermSize.rows, -scrolled)
    moveCursor(x, y - scrolled)
  }

  override fun writeCharacters(text: String) = textBuffer.withLock {
    var rest = text
    while (rest.isNotEmpty()) {
      if (x >= textBuffer.width) {
        textBuffer.screenBuffer.lineForWrite(y).isWrapped = true
        x = 0
        lineFeed()
      }
      val part = rest.take(textBuffer.width - x)
      textBuffer.screenBuffer.lineForWrite(y).write(x, part)
      x += part.length
      rest = rest.drop(part.length)
    }
    display.setCursor(minOf(x, textBuffer.width - 1), y)
  }

  override fun carriageReturn() = textBuffer.withLock {
    moveCursor(0, y)
  }

  override fun newLine() = textBuffer.withLock {
    lineFeed()
    display.setCursor(minOf(x, textBuffer.width - 1), y)
  }

  override fun backspace() = textBuffer.withLock {
    moveCursor(minOf(x, textBuffer.width - 1) - 1, y)
  }

  override fun horizontalTab() = textBuffer.withLock {
    moveCursor((x / 8 + 1) * 8, y)
  }

  override fun beep() {
    display.beep()
  }

  override fun useAlternateBuffer(enabled: Boolean) = textBuffer.withLock {
    if (enabled == textBuffer.isUsingAlternateBuffer) return@withLock
    if (enabled) savedCursor = x to y
    textBuffer.useAlternateBuffer(enabled)
    display.useAlternateScreenBuffer(enabled)
    val (newX, newY) = if (enabled) 0 to 0 else savedCursor ?: (0 to 0)
    moveCursor(newX, newY)
  }

  override fun setWindowTitle(title: String) {
    display.windowTitle = title
  }

  /** Clamps to the screen and tells the display. */
  private fun moveCursor(newX: Int, newY: Int) {
    x = newX.coerceIn(0, textBuffer.width - 1)
    y = newY.coerceIn(0, textBuffer.height - 1)
    display.setCursor(x, y)
  }

  private fun lineFeed() {
    if (y + 1 < textBuffer.height) {
      y++
    }
    else {
      // The bottom row: make sure the screen holds all its rows, then scroll the top one off.
      textBuffer.screenBuffer.lineForWrite(y)
      textBuffer.scrollUp()
      display.scrollArea(1, textBuffer.height, -1)
    }
  }
}
