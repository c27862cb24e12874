// Stand-in for the terminal emulator library's line: one row of text and whether it wraps onto the next row.
package com.jediterm.terminal.model

class TerminalLine(text: String = "", isWrapped: Boolean = false) {
  var text: String = text
    internal set

  /** True when the text goes on in the next line (the row was filled and the output carried on). */
  var isWrapped: Boolean = isWrapped
    internal set

  /** Puts [chars] at [column], padding with spaces before it; the text after the written part stays. */
  internal fun write(column: Int, chars: String) {
    val padded = text.padEnd(column)
    text = padded.substring(0, column) + chars + padded.substring(minOf(padded.length, column + chars.length))
  }

  override fun toString(): String = text
}
