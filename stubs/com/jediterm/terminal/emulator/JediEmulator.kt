// Stand-in for the terminal emulator library's emulator: reads a data stream and drives a terminal (text, CR, LF, backspace; escape sequences skipped).
package com.jediterm.terminal.emulator

import com.jediterm.terminal.Terminal
import com.jediterm.terminal.TerminalMode
import com.jediterm.terminal.TtyBasedArrayDataStream

/**
 * Each [next] handles one unit: a run of printable characters, one control character, or one escape
 * sequence. Escape sequences are skipped, except the few that switch a mode: `ESC [ ? 1 h/l` (cursor
 * keys), `ESC =` / `ESC >` (keypad), `ESC [ ? 1049 h/l` (and 47, 1047: alternate screen), and
 * `ESC ] 0;title BEL` (and 2: window title).
 */
class JediEmulator(private val dataStream: TtyBasedArrayDataStream, private val terminal: Terminal) {
  /** True while the stream has data or has not ended; blocks until one of them is known. */
  fun hasNext(): Boolean = dataStream.hasNext()

  fun next() {
    val c = dataStream.getChar() ?: return
    when (c) {
      ESC -> readEscape()
      '\r' -> terminal.carriageReturn()
      '\n', '\u000b', '\u000c' -> terminal.newLine()
      '\b' -> terminal.backspace()
      '\t' -> terminal.horizontalTab()
      BEL -> terminal.beep()
      else -> if (isPrintable(c)) terminal.writeCharacters(c + dataStream.takeBufferedWhile(::isPrintable))
    }
  }

  private fun isPrintable(c: Char): Boolean = c >= ' ' && c != '\u007f'

  private fun readEscape() {
    when (val c = dataStream.getChar() ?: return) {
      '[' -> readCsi()
      ']' -> readOsc()
      '=' -> terminal.setModeEnabled(TerminalMode.Keypad, true)
      '>' -> terminal.setModeEnabled(TerminalMode.Keypad, false)
      // ESC, intermediates (0x20..0x2f), then one final character, as in `ESC ( B`.
      else -> if (c in ' '..'/') {
        while (true) {
          if ((dataStream.getChar() ?: return) !in ' '..'/') return
        }
      }
    }
  }

  /** `ESC [` parameters (0x30..0x3f), intermediates (0x20..0x2f), then a final character (0x40..0x7e). */
  private fun readCsi() {
    val params = StringBuilder()
    while (true) {
      val c = dataStream.getChar() ?: return
      when (c) {
        in '0'..'?' -> params.append(c)
        in ' '..'/' -> {}
        else -> {
          if ((c == 'h' || c == 'l') && params.startsWith('?')) setPrivateModes(params.substring(1), c == 'h')
          return
        }
      }
    }
  }

  private fun setPrivateModes(params: String, enabled: Boolean) {
    for (mode in params.split(';')) {
      when (mode) {
        "1" -> terminal.setModeEnabled(TerminalMode.CursorKey, enabled)
        "47", "1047", "1049" -> terminal.useAlternateBuffer(enabled)
      }
    }
  }

  /** `ESC ]` text ending with BEL or ST (`ESC \`). */
  private fun readOsc() {
    val text = StringBuilder()
    while (true) {
      val c = dataStream.getChar() ?: return
      if (c == BEL) break
      if (c == ESC) {
        dataStream.getChar()
        break
      }
      text.append(c)
    }
    val (command, argument) = text.split(';', limit = 2).let { it[0] to it.getOrNull(1) }
    if ((command == "0" || command == "2") && argument != null) terminal.setWindowTitle(argument)
  }

  private companion object {
    const val ESC = '\u001b'
    const val BEL = '\u0007'
  }
}
