// Stand-in for the terminal emulator library's mouse report formats.
package com.jediterm.terminal.emulator.mouse

enum class MouseFormat {
  MOUSE_FORMAT_XTERM_EXT,
  MOUSE_FORMAT_URXVT,
  MOUSE_FORMAT_SGR,
  MOUSE_FORMAT_XTERM,
}
