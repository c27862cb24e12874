package fleet.workspace.run.api.v2

import fleet.common.run.api.PtyCommand

abstract class RegexpPtyOutputObserver(
  val regex: Regex
) : PtyOutputObserver {

  /**
   * Holds wrapped history text that has not been terminated yet, and is cleared once a non-wrapped
   * line arrives.
   */
  private val lastHistoryLine = StringBuilder()
  /**
   * Number of leading characters of the assembled screen text already consumed by matches.
   */
  private var lastScreenMatch = 0

  init {
    // MULTILINE is rejected so that ^ and $ anchor only at the ends of the whole assembled text,
    // which joins screen lines with "\n". Otherwise the constructor throws
    // IllegalArgumentException.
    require(RegexOption.MULTILINE !in regex.options) { "Only single-line regex are allowed" }
  }

  abstract suspend fun onMatch(match: MatchResult)

  override suspend fun appendHistory(line: PtyCommand.AppendHistory) {
    lastHistoryLine.append(line.line.text())
    // if there were multiple matches in the history line
    val matchEndOffset = regex.findAll(lastHistoryLine).fold(null) { matchEnd: Int?, match ->
      onMatch(match)
      val end = match.range.last + 1
      if (matchEnd == null || matchEnd < end) end else matchEnd
    } ?: 0
    // Screen text is rebuilt from the new lastHistoryLine, so old screen offsets no longer apply.
    lastScreenMatch = 0
    // remove the consumed part of the line
    if (!line.line.isWrapped) {
      lastHistoryLine.clear()
    }
    else {
      // A wrapped line continues in the next one, so the text after the last match is kept for a
      // match spanning the wrap.
      lastHistoryLine.delete(0, matchEndOffset)
    }
  }

  override suspend fun updateScreen(screen: PtyCommand.UpdateScreen) {
    // assemble single line from lines on screen
    val line = buildString {
      var skipped = 0
      fun maybeAppend(string: CharSequence) {
        if (skipped >= lastScreenMatch) {
          // did not match yet
          append(string)
        }
        else {
          skipped += string.length
          // With lastScreenMatch = 5 and chunks "abc" and "defg", "abc" is skipped entirely
          // (skipped = 3), then skipped = 7 and only "fg" is appended.
          val toAppend = skipped - lastScreenMatch
          if (toAppend > 0) {
            append(string.subSequence(string.length - toAppend, string.length).toString())
          }
        }
      }

      // append unconsumed parts of lastHistoryLine
      maybeAppend(lastHistoryLine)
      for (line in screen.screen.lines) {
        maybeAppend(line.text())
        if (!line.isWrapped) {
          // add newline
          // todo: check it actually has newline set
          maybeAppend("\n")
        }
      }
    }
    // if there were multiple matches in the screen lines
    val offset = regex.findAll(line).fold(null) { matchEnd: Int?, match ->
      onMatch(match)
      val end = match.range.last + 1
      if (matchEnd == null || matchEnd < end) end else matchEnd
    } ?: 0
    // This accumulates because every update reassembles the text from the start.
    lastScreenMatch += offset
  }
}
