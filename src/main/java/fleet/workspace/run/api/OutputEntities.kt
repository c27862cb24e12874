/*
 * Creates run output entities in the database, each tied to a PtyOutputSubscriberEntity, and feeds
 * plain text into a StandardOutputEntity. Text is split into lines, and each line becomes an
 * AppendHistory command on the entity's history flow. A shared atomic counter numbers the
 * commands. PTY and Alacritty entities get a screen flow that replays only its latest value and a
 * commands flow whose replay follows the host's buffer-lines setting. Lookups from a subscriber
 * filter the linked entities by their concrete type.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entityOnNonUniqueAttribute
import fleet.api.exec.ExecApiProcess
import fleet.api.exec.Line
import fleet.api.exec.LineChunk
import fleet.api.exec.PtyColor
import fleet.common.currentWorkspace
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.impl.outputBufferLines
import fleet.common.settings.queryHostSettings
import fleet.kernel.plugins.onDispose
import fleet.kernel.saga
import fleet.multiplatform.shims.AtomicRef
import fleet.protocol.run.AlacrittyProcess
import fleet.util.incrementAndGet
import fleet.util.singleOrNullOrThrow
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow

/**
 * Stdout and stderr differ only in the foreground color index passed to appendString, so the two
 * streams can be told apart in one history.
 */
fun StandardOutputEntity.appendStdout(message: String) {
  appendString(message, fgColor = 0)
}

fun StandardOutputEntity.appendStderr(message: String) {
  appendString(message, fgColor = 1)
}

fun StandardOutputEntity.appendLines(lines: List<Line>) {
  lines.forEach {
    appendLine(it)
  }
}

private fun StandardOutputEntity.appendLine(line: Line) {
  // The same counter value is used as both line number and timestamp, so entries from one entity
  // are numbered 1, 2, 3 in append order.
  val nextLineNumber = commandCounter.incrementAndGet()
  // tryEmit fails only when the flow would have to suspend; flows from createTerminalCommandsFlow
  // drop their oldest entry instead, so this check fires only for a flow built another way.
  check(historyFlow.tryEmit(
    PtyCommand.AppendHistory(
      line,
      lineNumber = nextLineNumber,
      timestamp = nextLineNumber
    )
  )) {
    "$this: cannot emit value to historyFlow, please check how historyFlow has been created"
  }

}

val PtyOutputSubscriberEntity.standardOutputEntity: StandardOutputEntity?
  get() = entityOnNonUniqueAttribute(StandardOutputEntity.ptyOutputSubscriberEntityAttr, this)

/**
 * Example: "a\nb" yields "a" with softWrapped false and then "b" with softWrapped true. A trailing
 * newline, as in "a\n", yields an extra empty last line carrying softWrapped true.
 */
private fun StandardOutputEntity.appendString(message: String, fgColor: Int) {
  val lines = message.lines()
  lines.forEachIndexed { i, line ->
    appendLine(Line(
      cells = listOf(LineChunk(
        text = line,
        foreground = PtyColor.Indexed(fgColor),
        background = PtyColor.Indexed(15),
        flags = 0
      )),
      softWrapped = i == lines.size - 1
    ))
  }
}

fun ChangeScope.StandardOutputEntity(ptyOutputSubscriberEntity: PtyOutputSubscriberEntity): StandardOutputEntity =
  StandardOutputEntity.new {
    it[StandardOutputEntity.ptyOutputSubscriberEntityAttr] = ptyOutputSubscriberEntity
    // Starting at 0 means the first incrementAndGet returns 1.
    it[StandardOutputEntity.commandCounterAttr] = AtomicRef(0L)
    it[StandardOutputEntity.historyFlowAttr] = createTerminalCommandsFlow()

  }

@Suppress("RedundantNameArguments")
fun ChangeScope.PtyOutputEntity(
  execApiProcess: ExecApiProcess,
  parent: PtyOutputSubscriberEntity,
  scope: CoroutineScope,
  initialDisplayWidth: Int? = null,
  initialDisplayHeight: Int? = null,
): PtyOutputEntity {
  val input = Channel<ByteArray>(capacity = 1024) // not unlimited for back pressure
  val ptyOutputEntity = PtyOutputEntity.new {
    it[TerminalOutputEntity.ptyOutputSubscriberEntityAttr] = parent
    // With replay 1 and DROP_OLDEST, emitting never suspends, and a late collector sees only the
    // newest screen.
    it[TerminalOutputEntity.screenFlowAttr] = MutableSharedFlow(
      replay = 1,
      extraBufferCapacity = 0,
      onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    it[TerminalOutputEntity.commandsFlowAttr] = createTerminalCommandsFlow()
    it[PtyOutputEntity.execApiProcessAttr] = execApiProcess
    it[PtyOutputEntity.inputAttr] = input
    it[PtyOutputEntity.initialDisplayHeightAttr] = initialDisplayHeight
    it[PtyOutputEntity.initialDisplayWidthAttr] = initialDisplayWidth
  }
  // When the entity is disposed, the input channel is closed so senders stop, and the process is
  // destroyed in a saga on the given scope.
  ptyOutputEntity.onDispose(scope) {
    input.close()
    scope.saga { execApiProcess.destroy() }
  }
  return ptyOutputEntity
}

/**
 * Only PtyOutputEntity instances among the subscriber's terminal outputs count, so an Alacritty
 * output on the same subscriber is ignored here.
 */
val PtyOutputSubscriberEntity.ptyOutputEntity: PtyOutputEntity?
  get() = entities(TerminalOutputEntity.ptyOutputSubscriberEntityAttr, this)
            .filterIsInstance<PtyOutputEntity>()
            .singleOrNullOrThrow()

private val PtyOutputSubscriberEntity.alacrittyOutputEntity: AlacrittyOutputEntity?
  get() = entities(TerminalOutputEntity.ptyOutputSubscriberEntityAttr, this)
            .filterIsInstance<AlacrittyOutputEntity>()
            .singleOrNullOrThrow()

fun ChangeScope.AlacrittyOutputEntity(
  alacrittyProcess: AlacrittyProcess,
  parent: PtyOutputSubscriberEntity,
): AlacrittyOutputEntity =
  AlacrittyOutputEntity.new {
    it[TerminalOutputEntity.ptyOutputSubscriberEntityAttr] = parent
    it[AlacrittyOutputEntity.processAttr] = alacrittyProcess
    it[TerminalOutputEntity.screenFlowAttr] = MutableSharedFlow(
      replay = 1,
      extraBufferCapacity = 0,
      onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    it[TerminalOutputEntity.commandsFlowAttr] = createTerminalCommandsFlow()
  }

/**
 * The replay size follows the workspace host's output buffer lines setting,
 * or its default value when there is no workspace host.
 */
fun <T : PtyCommand> createTerminalCommandsFlow(): MutableSharedFlow<T> {
  val bufferSize = currentWorkspace()?.workspaceHostId?.let {
    queryHostSettings(key = outputBufferLines, hostId = it)
  } ?: outputBufferLines.defaultValue
  return MutableSharedFlow(
    replay = bufferSize.toInt(),
    extraBufferCapacity = 0,
    onBufferOverflow = BufferOverflow.DROP_OLDEST
  )
}
