package fleet.workspace.run.impl.terminal

import fleet.api.exec.Line
import fleet.protocol.run.PtyUpdate

// PowerShell pads the lines it redraws with trailing blanks, and after a redraw it sends the line it
// last put into history once more: every line that does not wrap loses its trailing blanks, and the
// first line an update puts into history is dropped when it repeats the last non-blank history line
// passed on, which each returned transformer carries to the next update.
class TerminalPwshLineTransformer private constructor(private val lastHistoryLine: String?) {
  constructor() : this(null)

  internal fun passHistory(history: List<Line>): Pair<TerminalPwshLineTransformer, List<Line>> {
    val repeated = lastHistoryLine != null && lastHistoryLine.isNotBlank() &&
                   history.firstOrNull()?.text() == lastHistoryLine
    val passed = if (repeated) history.drop(1) else history
    return TerminalPwshLineTransformer(passed.lastOrNull()?.text() ?: lastHistoryLine) to passed
  }
}

internal fun executionUnitComplete(
  t: TerminalPwshLineTransformer,
  u: PtyUpdate.ExecutionUnitComplete,
): Pair<TerminalPwshLineTransformer, PtyUpdate> {
  val grid = u.grid.map { it.trimTrailingBlanks() }
  val (next, history) = t.passHistory(grid.take(u.historyLines))
  return next to u.copy(grid = history + grid.drop(u.historyLines), historyLines = history.size)
}

internal fun stateUpdate(
  t: TerminalPwshLineTransformer,
  u: PtyUpdate.StateUpdate,
): Pair<TerminalPwshLineTransformer, PtyUpdate> {
  val (next, history) = t.passHistory(u.history.map { it.trimTrailingBlanks() })
  val screenState = u.screenState.copy(lines = u.screenState.lines.map { it.trimTrailingBlanks() })
  return next to u.copy(screenState = screenState, history = history)
}

private fun Line.trimTrailingBlanks(): Line {
  if (softWrapped) {
    return this
  }
  val cells = cells.toMutableList()
  while (cells.isNotEmpty()) {
    val last = cells.last()
    val trimmed = last.text.trimEnd()
    if (trimmed.isNotEmpty()) {
      cells[cells.lastIndex] = last.copy(text = trimmed)
      break
    }
    cells.removeAt(cells.lastIndex)
  }
  return copy(cells = cells)
}
