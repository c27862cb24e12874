// Stand-in for the host platform's terminal model (lines, screen state, modes) and its running-process handle.
package fleet.api.exec

import fleet.api.ExitStatus
import kotlinx.serialization.Serializable

@Serializable
sealed class PtyColor {
  @Serializable
  data class Indexed(val index: Int) : PtyColor()
}

@Serializable
data class LineChunk(val text: String, val foreground: PtyColor, val background: PtyColor, val flags: Int)

/** One terminal row; [softWrapped] means the text goes on in the next row. */
@Serializable
data class Line(val cells: List<LineChunk>, val softWrapped: Boolean) {
  val isWrapped: Boolean get() = softWrapped

  fun text(): String = cells.joinToString("") { it.text }
}

@Serializable
enum class CursorShape { BLOCK, UNDERLINE, BEAM }

@Serializable
enum class ArrowKeysMode { CURSOR, APPLICATION }

@Serializable
enum class KeypadMode { NUMERIC, APPLICATION }

@Serializable
enum class MouseMode {
  MOUSE_REPORTING_NONE,
  MOUSE_REPORTING_NORMAL,
  MOUSE_REPORTING_HILITE,
  MOUSE_REPORTING_BUTTON_MOTION,
  MOUSE_REPORTING_ALL_MOTION,
  MOUSE_REPORTING_FOCUS,
}

@Serializable
enum class MouseFormat { MOUSE_FORMAT_XTERM_EXT, MOUSE_FORMAT_URXVT, MOUSE_FORMAT_SGR, MOUSE_FORMAT_XTERM }

@Serializable
data class MouseModeInfo(val mouseMode: MouseMode, val mouseFormat: MouseFormat)

/** The visible screen of a terminal. */
@Serializable
data class ScreenState(
  val lines: List<Line> = emptyList(),
  val cursorRow: Int = 0,
  val cursorColumn: Int = 0,
  val color: Int = 0,
  val scrollShift: Int = 0,
  val alternateScreen: Boolean = false,
  val cursorVisible: Boolean? = true,
  val width: Int = 80,
  val height: Int = 24,
  val mouseMode: MouseModeInfo = MouseModeInfo(MouseMode.MOUSE_REPORTING_NONE, MouseFormat.MOUSE_FORMAT_XTERM),
  val arrowKeysMode: ArrowKeysMode = ArrowKeysMode.CURSOR,
  val keypadMode: KeypadMode = KeypadMode.NUMERIC,
  val alternateBufferStateChanged: Boolean = false,
  val beepCount: Int = 0,
  val isCursorBlinking: Boolean = true,
  val cursorShape: CursorShape? = null,
) {
  companion object {
    val empty: ScreenState = ScreenState()
  }
}

/** A running program on a host. */
interface ExecApiProcess {
  val pid: Int

  /** Reads output into [buffer] (stdout, with stderr merged in when started as a terminal); -1 at the end. */
  suspend fun read(buffer: ByteArray): Int

  /** Reads stderr into [buffer]; -1 at the end, at once when stderr is merged into [read]. */
  suspend fun readStderr(buffer: ByteArray): Int

  /** Writes to the program's stdin and flushes. */
  suspend fun write(bytes: ByteArray)

  /** Closes the program's stdin. */
  suspend fun closeInput()

  /** Records the terminal size (there is no real pty). */
  suspend fun resize(columns: Int, rows: Int)

  /** The program's own exit code, or Aborted after [destroy]. */
  suspend fun awaitExit(): ExitStatus

  /** Kills the program and its descendants. */
  suspend fun destroy()
}
