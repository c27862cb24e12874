// Stand-in for the terminal emulator library's data stream: buffered chars read from a tty connector.
package com.jediterm.terminal

class TtyBasedArrayDataStream(private val ttyConnector: TtyConnector) {
  private val buf = CharArray(4096)
  private var pos = 0
  private var len = 0
  private var ended = false

  /** True while chars are buffered or the connector has more; blocks reading the connector. */
  fun hasNext(): Boolean = pos < len || fill()

  /** The next char (blocking), or null at the end of the stream. */
  fun getChar(): Char? = if (hasNext()) buf[pos++] else null

  /** Takes the already buffered chars that match [predicate], without reading the connector. */
  fun takeBufferedWhile(predicate: (Char) -> Boolean): String {
    val start = pos
    while (pos < len && predicate(buf[pos])) pos++
    return String(buf, start, pos - start)
  }

  private fun fill(): Boolean {
    while (!ended) {
      val n = ttyConnector.read(buf, 0, buf.size)
      if (n < 0) ended = true
      else if (n > 0) {
        pos = 0
        len = n
        return true
      }
    }
    return false
  }
}
