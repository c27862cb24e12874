// Stand-in for the terminal emulator library's tty connector: the process side of a terminal.
package com.jediterm.terminal

import com.jediterm.core.util.TermSize

interface TtyConnector {
  /** Reads up to [length] chars into [buf] from [offset], blocking until some come; -1 at the end. */
  fun read(buf: CharArray, offset: Int, length: Int): Int

  fun write(bytes: ByteArray)

  val isConnected: Boolean

  fun resize(termSize: TermSize)
}
