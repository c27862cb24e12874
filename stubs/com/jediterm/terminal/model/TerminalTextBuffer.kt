// Stand-in for the terminal emulator library's text buffer: the screen lines, the history scrolled off them, and an alternate screen.
package com.jediterm.terminal.model

import java.util.concurrent.locks.ReentrantLock

class TerminalTextBuffer(width: Int, height: Int, val styleState: StyleState) {
  private val lock = ReentrantLock()
  private val mainBuffer = LinesBuffer()
  private var alternateBuffer: LinesBuffer? = null

  var width: Int = width
    private set
  var height: Int = height
    private set

  val historyBuffer: LinesBuffer = LinesBuffer()

  val screenBuffer: LinesBuffer get() = alternateBuffer ?: mainBuffer

  val isUsingAlternateBuffer: Boolean get() = alternateBuffer != null

  /** Reentrant: the emulator writes under it, and readers hold it to see a consistent state. */
  fun lock() {
    lock.lock()
  }

  fun unlock() {
    lock.unlock()
  }

  fun clearHistory() = withLock { historyBuffer.clearAll() }

  fun clearScreenBuffer() = withLock { screenBuffer.clearAll() }

  /** Appends [line] to the screen; when the screen is full, its top line scrolls off first. */
  fun addLine(line: TerminalLine) = withLock {
    if (screenBuffer.lineCount >= height) scrollUp()
    screenBuffer.addLine(line)
  }

  /** Moves the screen's top line into history (the alternate screen drops it). */
  internal fun scrollUp() {
    if (screenBuffer.lineCount == 0) return
    val top = screenBuffer.removeFirst()
    if (!isUsingAlternateBuffer) historyBuffer.addLine(top)
  }

  internal fun useAlternateBuffer(enabled: Boolean) {
    alternateBuffer = if (enabled) alternateBuffer ?: LinesBuffer() else null
  }

  /**
   * New size, without reflowing lines. When fewer rows remain than [keepRows] (the rows down to the
   * cursor), the top lines scroll into history; the function returns how many did.
   */
  internal fun resize(newWidth: Int, newHeight: Int, keepRows: Int): Int {
    val scrolled = maxOf(0, keepRows - newHeight)
    repeat(scrolled) { scrollUp() }
    while (screenBuffer.lineCount > newHeight) screenBuffer.removeLast()
    width = newWidth
    height = newHeight
    return scrolled
  }

  internal fun <T> withLock(block: () -> T): T {
    lock.lock()
    try {
      return block()
    }
    finally {
      lock.unlock()
    }
  }
}
