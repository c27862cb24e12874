/*
 * Terminal size, counted in character columns and rows.
 */
package fleet.workspace.run.impl.pty

internal data class TermDimensions(val columns: Int, val rows: Int)
