// Stand-in for the host platform's parse result: a tree whose root is the file node.
package fleet.lang.intellij.common

import fleet.ast.AstNode

class IntellijMarkersAST(private val root: AstNode) {
  fun root(): AstNode = root
}
