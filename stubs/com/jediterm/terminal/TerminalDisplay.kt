// Stand-in for the terminal emulator library's display: what the emulator tells the view that shows it.
package com.jediterm.terminal

import com.jediterm.terminal.emulator.mouse.MouseFormat
import com.jediterm.terminal.emulator.mouse.MouseMode
import com.jediterm.terminal.model.TerminalSelection

interface TerminalDisplay {
  var windowTitle: String

  /** The cursor moved to column [x] and screen row [y], both 0-based. */
  fun setCursor(x: Int, y: Int)

  fun setCursorShape(shape: CursorShape?)

  fun beep()

  /** Rows [scrollRegionTop] (1-based) .. + [scrollRegionSize] moved by [dy] rows (-1: up by one). */
  fun scrollArea(scrollRegionTop: Int, scrollRegionSize: Int, dy: Int)

  fun setCursorVisible(shouldDrawCursor: Boolean)

  fun useAlternateScreenBuffer(useAlternateScreenBuffer: Boolean)

  fun ambiguousCharsAreDoubleWidth(): Boolean

  fun terminalMouseModeSet(mode: MouseMode)

  fun setMouseFormat(format: MouseFormat)

  val selection: TerminalSelection?
}
