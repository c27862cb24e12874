/*
 * Adapts the jediterm emulator's display callbacks into snapshots that can be sent elsewhere. The
 * callbacks record the cursor position, mouse mode and format, beeps, cursor visibility and title.
 * Each call to sendUpdatedState combines that state with the text buffer's screen into a PtyUpdate
 * and queues it on an unbounded channel, which consumers read through ptyUpdatesChannel. Building
 * a snapshot resets the beep count. On the main screen it also drains the history buffer, so
 * scrolled-off lines are handed over once. Arrow-key and keypad modes are pulled from caller-set
 * providers when each snapshot is built, and close ends the channel.
 */
package fleet.workspace.run.impl.pty

import com.jediterm.terminal.TerminalDisplay
import com.jediterm.terminal.emulator.mouse.MouseFormat
import com.jediterm.terminal.emulator.mouse.MouseMode
import com.jediterm.terminal.model.LinesBuffer
import com.jediterm.terminal.model.StyleState
import com.jediterm.terminal.model.TerminalSelection
import com.jediterm.terminal.model.TerminalTextBuffer
import fleet.api.exec.ArrowKeysMode
import fleet.api.exec.CursorShape
import fleet.api.exec.KeypadMode
import fleet.api.exec.MouseModeInfo
import fleet.api.exec.ScreenState
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ReceiveChannel

/**
 * Maps each jediterm mouse mode to the fleet API constant of the same name; the `when` is an
 * exhaustive expression, so a new jediterm constant stops compilation until it is mapped.
 */
private fun MouseMode.toFleetMouseMode(): fleet.api.exec.MouseMode =
  when (this) {
    MouseMode.MOUSE_REPORTING_NONE -> fleet.api.exec.MouseMode.MOUSE_REPORTING_NONE
    MouseMode.MOUSE_REPORTING_NORMAL -> fleet.api.exec.MouseMode.MOUSE_REPORTING_NORMAL
    MouseMode.MOUSE_REPORTING_HILITE -> fleet.api.exec.MouseMode.MOUSE_REPORTING_HILITE
    MouseMode.MOUSE_REPORTING_BUTTON_MOTION -> fleet.api.exec.MouseMode.MOUSE_REPORTING_BUTTON_MOTION
    MouseMode.MOUSE_REPORTING_ALL_MOTION -> fleet.api.exec.MouseMode.MOUSE_REPORTING_ALL_MOTION
    MouseMode.MOUSE_REPORTING_FOCUS -> fleet.api.exec.MouseMode.MOUSE_REPORTING_FOCUS
  }

private fun MouseFormat.toFleetMouseFormat(): fleet.api.exec.MouseFormat =
  when (this) {
    MouseFormat.MOUSE_FORMAT_XTERM_EXT -> fleet.api.exec.MouseFormat.MOUSE_FORMAT_XTERM_EXT
    MouseFormat.MOUSE_FORMAT_URXVT -> fleet.api.exec.MouseFormat.MOUSE_FORMAT_URXVT
    MouseFormat.MOUSE_FORMAT_SGR -> fleet.api.exec.MouseFormat.MOUSE_FORMAT_SGR
    MouseFormat.MOUSE_FORMAT_XTERM -> fleet.api.exec.MouseFormat.MOUSE_FORMAT_XTERM
  }

class FleetTerminalDisplay(width: Int, height: Int) : TerminalDisplay {

  val styleState: StyleState = StyleState()
  val terminalTextBuffer = TerminalTextBuffer(width, height, styleState)

  /**
   * UNLIMITED capacity means trySend never fails for lack of space, so a slow consumer only lets
   * updates pile up; sends fail only after close.
   */
  private val myPtyUpdatesChannelImpl: Channel<PtyUpdate> = Channel(Channel.UNLIMITED)
  val ptyUpdatesChannel: ReceiveChannel<PtyUpdate> get() = myPtyUpdatesChannelImpl

  /**
   * Stored as given by setCursor and reported unchanged as cursorColumn and cursorRow.
   */
  private var cursorX = 0
  private var cursorY = 0

  var title = ""
  override var windowTitle: String
    get() = title
    set(name) {
      title = name
    }

  override fun setCursor(x: Int, y: Int) {
    cursorX = x
    cursorY = y
  }

  /**
   * Until the emulator calls terminalMouseModeSet or setMouseFormat, snapshots report no mouse
   * reporting and the XTERM format.
   */
  private var mouseMode = MouseMode.MOUSE_REPORTING_NONE.toFleetMouseMode()
  private var mouseFormat = MouseFormat.MOUSE_FORMAT_XTERM.toFleetMouseFormat()

  /**
   * Invoked anew for every snapshot, so each update reflects the owner's mode at that moment; the
   * defaults are CURSOR and NUMERIC.
   */
  private var arrowKeysModeProvider: () -> ArrowKeysMode = {ArrowKeysMode.CURSOR}
  private var keypadModeProvider: ()-> KeypadMode = {KeypadMode.NUMERIC}

  /**
   * Counts beeps since the last snapshot; for example, three beep calls give beepCount 3 in the
   * next update and 0 in the one after.
   */
  private var beepCount = 0
  private var isCursorVisible = true
  private var isCursorBlinking = true
  private var cursorShape : CursorShape? = null

  /**
   * Holds the text buffer lock while the screen is read and the history is copied and cleared, so
   * the emulator cannot change the buffer between those steps.
   */
  fun sendUpdatedStateWithLock() {
    terminalTextBuffer.lock()
    try {
      sendUpdatedState()
    }
    finally {
      terminalTextBuffer.unlock()
    }
  }

  /**
   * Unlike sendUpdatedStateWithLock, this method takes no lock itself. The trySend result is
   * ignored, so after close the update is dropped silently; clear is passed through as
   * alternateBufferStateChanged.
   */
  fun sendUpdatedState(clear: Boolean = false) {
    myPtyUpdatesChannelImpl.trySend(readTerminalState(clear))
  }

  override fun setCursorShape(shape: com.jediterm.terminal.CursorShape?) {
    // Ignored
  }

  override fun beep() {
    beepCount++
  }

  override fun scrollArea(scrollRegionTop: Int, scrollRegionSize: Int, dy: Int) {
    // Ignored
  }

  override fun setCursorVisible(shouldDrawCursor: Boolean) {
    isCursorVisible = shouldDrawCursor
  }

  override fun useAlternateScreenBuffer(useAlternateScreenBuffer: Boolean) {
    //Ignore
  }

  /**
   * Characters of ambiguous East Asian width are laid out as single width.
   */
  override fun ambiguousCharsAreDoubleWidth(): Boolean = false

  override fun terminalMouseModeSet(mode: MouseMode) {
    mouseMode = mode.toFleetMouseMode()
  }

  override fun setMouseFormat(format: MouseFormat) {
    mouseFormat = format.toFleetMouseFormat()
  }

  /**
   * No selection is tracked, so the emulator always sees none.
   */
  override val selection: TerminalSelection? get() = null

  fun setArrowKeysModeProvider(arrowKeysModeProvider: () -> ArrowKeysMode) {
    this.arrowKeysModeProvider = arrowKeysModeProvider
  }

  fun setKeypadModeProvider(keypadModeProvider: () -> KeypadMode) {
    this.keypadModeProvider = keypadModeProvider
  }

  /**
   * Consumers still receive the updates already queued and then see the channel end.
   */
  fun close() {
    myPtyUpdatesChannelImpl.close()
  }

  /**
   * Screen lines are cut to the buffer height, and beepCount is zeroed only after the ScreenState
   * has captured it.
   */
  private fun readTerminalState(clear:Boolean) = PtyUpdate(
    screenState = ScreenState(
      lines = terminalTextBuffer.screenBuffer.toFleetModel().take(terminalTextBuffer.height),
      width = terminalTextBuffer.width,
      height = terminalTextBuffer.height,
      cursorColumn = cursorX,
      cursorRow = cursorY,
      mouseMode = MouseModeInfo(
        mouseMode,
        mouseFormat
      ),
      arrowKeysMode = arrowKeysModeProvider(),
      keypadMode = keypadModeProvider(),
      alternateScreen = terminalTextBuffer.isUsingAlternateBuffer,
      alternateBufferStateChanged = clear,
      beepCount = beepCount,
      cursorVisible = isCursorVisible,
      isCursorBlinking = isCursorBlinking,
      cursorShape = cursorShape,
    ).also { beepCount = 0 },
    // history is handed over once and then dropped from the buffer
    if (!terminalTextBuffer.isUsingAlternateBuffer) {
      // Converts the history and then empties it when it has lines, so the next snapshot carries
      // only lines scrolled off since; in the alternate buffer the history is left alone and an
      // empty list is sent.
      val historyBuffer: LinesBuffer = terminalTextBuffer.historyBuffer
      historyBuffer.toFleetModel().also {
        if (historyBuffer.lineCount > 0) {
          historyBuffer.clearAll()
        }
      }
    }
    else {
      emptyList()
    }
  )
}
