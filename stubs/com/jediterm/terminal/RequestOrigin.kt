// Stand-in for the terminal emulator library's request origin: who asked for a change (a resize).
package com.jediterm.terminal

enum class RequestOrigin { User, Remote }
