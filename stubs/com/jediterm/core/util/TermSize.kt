// Stand-in for the terminal emulator library's size type: a terminal's columns and rows.
package com.jediterm.core.util

data class TermSize(val columns: Int, val rows: Int) {
  init {
    require(columns > 0 && rows > 0) { "Bad terminal size ${columns}x$rows" }
  }
}
