// Stand-in for the terminal emulator library's terminal modes: the modes a program can switch on.
package com.jediterm.terminal

enum class TerminalMode {
  /** Application cursor keys (DECCKM, `ESC [ ? 1 h` / `l`). */
  CursorKey,

  /** Application keypad (`ESC =` / `ESC >`). */
  Keypad,
}
