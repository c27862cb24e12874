// Stand-in for the terminal emulator library's mouse reporting modes.
package com.jediterm.terminal.emulator.mouse

enum class MouseMode {
  MOUSE_REPORTING_NONE,
  MOUSE_REPORTING_NORMAL,
  MOUSE_REPORTING_HILITE,
  MOUSE_REPORTING_BUTTON_MOTION,
  MOUSE_REPORTING_ALL_MOTION,
  MOUSE_REPORTING_FOCUS,
}
