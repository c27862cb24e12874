// Stand-in for the terminal emulator library's cursor shape: the shapes a display can draw.
package com.jediterm.terminal

enum class CursorShape { BLOCK, UNDERLINE, VERTICAL_BAR }
