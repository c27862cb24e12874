// Stand-in for the host platform's text range: start (inclusive) and end (exclusive) character offsets.
package andel.text

import kotlinx.serialization.Serializable

@Serializable
data class TextRange(val start: Int, val end: Int) {
  init {
    require(start in 0..end) { "Bad text range [$start, $end)" }
  }

  val length: Int get() = end - start
}
