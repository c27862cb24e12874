// Stand-in for the host platform's syntax tree: a node that keeps its text range and its children.
package fleet.ast

import andel.text.TextRange

/** A node covering the characters [start, end) of the parsed text. */
open class AstNode(val type: String, val start: Int, val end: Int, val children: List<AstNode>) {
  fun firstChild(): AstNode? = children.firstOrNull()

  override fun toString(): String = "$type[$start, $end)"
}

val AstNode.textRange: TextRange get() = TextRange(start, end)
