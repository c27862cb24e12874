// Stand-in for the host platform's document text: an immutable text built from a String.
package andel.text

/** A document's text. Two texts are equal when their characters are. */
class Text private constructor(private val content: String) {
  val length: Int get() = content.length

  fun asString(): String = content

  override fun toString(): String = content

  override fun equals(other: Any?): Boolean = other is Text && other.content == content

  override fun hashCode(): Int = content.hashCode()

  companion object {
    fun fromString(content: String): Text = Text(content)
  }
}
