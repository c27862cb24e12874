/*
 * Tests the terminal run path: a launched shell that takes typed input, reports its working
 * directory and exits with a code; an Alacritty process whose lines and screens reach an attached
 * client, while a PtyOwnerEntity's size and clear timestamp turn into control messages; the
 * PowerShell output patch; and shell-integration directories written to the terminal meta. The
 * helpers poll, collect and attach gather the PtyCommands a stream yields into a list that the
 * test bodies poll. Each test that starts collectors ends by cancelling the children of its scope,
 * because a coroutine scope does not finish before its launched children do.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import fleet.api.EnvironmentOpts
import fleet.api.ExitStatus
import fleet.api.ProtocolPath
import fleet.api.exec.*
import fleet.common.run.api.*
import fleet.common.run.api.v2.*
import fleet.common.run.api.v2.internal.*
import fleet.common.run.impl.PtyOwnerEntity
import fleet.common.run.impl.terminal.*
import fleet.common.topology.*
import fleet.common.user.UserEntity
import fleet.kernel.*
import fleet.kernel.rete.first
import fleet.navigation.common.api.*
import fleet.protocol.run.*
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.workspace.run.api.AlacrittyOutputEntity
import fleet.workspace.run.api.pty.*
import fleet.workspace.run.impl.pty.patchPwshOutputIfNeeded
import fleet.workspace.run.impl.terminal.withTerminalMeta
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*

private suspend fun <T : Any> poll(f: () -> T?): T {
  // Calls f every 50 ms until it returns non-null, and answers that value. It has no limit of its
  // own, so only pluginTest's timeout ends a wait that never succeeds.
  while (true) f()?.let { return it } ?: delay(50)
}

/**
 * Launches a collector in the receiver scope that appends each emitted batch to the returned list.
 * CopyOnWriteArrayList lets the test iterate the list while the collector appends to it, without a
 * concurrent-modification failure.
 */
private fun CoroutineScope.collect(flow: Flow<List<PtyCommand>>) =
  CopyOnWriteArrayList<PtyCommand>().also { got -> launch { flow.collect { got += it } } }

// A run node with an AlacrittyOutputEntity of [process], and what the legacy AttachApi streams for it.
private suspend fun CoroutineScope.attach(process: AlacrittyProcess): Pair<RunNodeEntity, List<PtyCommand>> {
  // One change creates the node, a ProcessInfoEntity with command line sh that points at it, and
  // the output entity that ties process to the node.
  val node = change {
    RunNodeEntity("sh").also { node ->
      ProcessInfoEntity.new { it[ProcessInfoEntity.runNodeAttr] = node; it[ProcessInfoEntity.commandLineAttr] = "sh" }
      AlacrittyOutputEntity(process, node)
    }
  }
  // Attaches through the first registered AttachApi by the node's deprecated uid, with no input
  // and -1 as the starting timestamp, as the other whole-history attaches here do.
  return node to collect(each(AttachApi).first().api.attach(deprecatedUid(node), emptyFlow(), -1))
}

/**
 * A single unwrapped chunk with fixed indexed colours 0 and 15; the tests compare only its text.
 */
private fun line(text: String) = Line(listOf(LineChunk(text, PtyColor.Indexed(0), PtyColor.Indexed(15), 0)), false)

class TerminalTest {
  @Test
  fun `the terminal launcher runs a shell that gets input, tracks its working directory and ends with it`() = pluginTest {
    // One task: the terminal launcher with shell sh, run in a fresh temp directory through the CLI
    // modifier.
    val uid = launch(SerializableLaunchStrategy.Sequentially(listOf(task(
      "sh", terminalLauncherId.id, TerminalLauncherParams.serializer(), TerminalLauncherParams("sh"),
      cliTaskLauncherModifier to CliTaskLauncherParams(tempDir()),
    ))))
    // The launch's PtyOutputStateEntity names the pty output to attach to and keys the terminal
    // meta.
    val state = waitForNotNull { EntityWithLazyLaunchEntityRef.byLaunchId(uid).filterIsInstance<PtyOutputStateEntity<*>>().firstOrNull() }
    val stdin = Channel<StdinCommand>(Channel.UNLIMITED)
    // AttachApiV2 attaches by the pty output id rather than a run node uid. The stdin channel is
    // unlimited, so trySend in type never fails for lack of room.
    val got = collect(each(AttachApiV2).first().api.attach(state.ptyOutput.id, stdin.consumeAsFlow(), -1))
    fun type(text: String) = stdin.trySend(StdinCommand(Blob("$text\n".toByteArray())))
    type("echo hi")
    // An appended history line that reads exactly hi is the echo's output, not the typed command
    // line.
    poll { got.historyText().find { it == "hi" } }
    type("cd /tmp")
    // The cd must reach the cwd of the TerminalMetaEntity tied to this state.
    waitFor { entity(TerminalMetaEntity.stateAttr, state)?.get(TerminalMetaEntity.cwdAttr)?.path?.path == "/tmp" }
    type("exit 5")
    // finalStatuses waits until every step is terminal, so the shell's exit 5 shows up as the sh
    // step's Finished status.
    assertEquals(RunNodeStatus.Finished(ExitStatus.ExitCode(5)), finalStatuses(uid)["sh"])
    coroutineContext.cancelChildren()
  }

  @Test
  fun `the Alacritty worker streams a process's lines, sends the owner's size and clear, and keeps the last screen`() = pluginTest {
    // A real sh in an Alacritty pty at 80x24. It prints one with a newline and two without, then
    // sleeps so the process stays alive.
    val real = Host.lookup("local")!!.service(AlacrittyApi)!!.api.start(
      "sh", listOf("-c", "echo one; printf two; exec sleep 30"), tempDir().path, EnvironmentOpts.Merge(emptyMap()),
      PtyDimensions(80, 24), emptyMap(), Hacks(false))
    val control = Channel<AlacrittyControl>(Channel.UNLIMITED)
    // Keeps the real pid, meta, exit code and updates, but uses the test's own control channel, so
    // the test receives each AlacrittyControl the worker sends.
    val process = AlacrittyProcess(real.pid, real.meta, real.exitCode, control, real.ptyUpdates) { real.destroy(it) }
    val (node, got) = attach(process)
    // two stays on the screen because no newline follows it.
    poll { got.filterIsInstance<PtyCommand.UpdateScreen>().find { s -> s.screen.lines.map { it.text() } == listOf("two") } }
    // history follows the screen that covers it
    poll { got.historyText().takeIf { it.isNotEmpty() } }
    // At this point only one has gone to history.
    assertEquals(listOf("one"), got.historyText())
    val owner = change {
      PtyOwnerEntity.new {
        it[PtyOwnerEntity.ptyAttr] = node; it[PtyOwnerEntity.ownerAttr] = UserEntity.new {}
        it[PtyOwnerEntity.columnsAttr] = 5; it[PtyOwnerEntity.rowsAttr] = 2; it[PtyOwnerEntity.clearTimestampAttr] = 0
      }
    }
    // The owner asked for 5x2 and the process gets 10x3, a floor of 10 columns and 3 rows;
    // TerminalWorkerTest checks the same floor.
    assertEquals(AlacrittyControl.Resize(10, 3), control.receive())
    // Changing the clear timestamp yields one ClearScreen control.
    change { owner[PtyOwnerEntity.clearTimestampAttr] = 1 }
    assertEquals(AlacrittyControl.ClearScreen, control.receive())
    // After the process is destroyed, the last screen's two follows one in history.
    real.destroy(true)
    poll { got.historyText().takeIf { it == listOf("one", "two") } }
    coroutineContext.cancelChildren()
  }

  @Test
  fun `only a PowerShell program's output is patched, and not on the alternate screen`() = runBlocking {
    val updates = Channel<PtyUpdate>(Channel.UNLIMITED)
    // For bash the same channel comes back untouched.
    assertSame(updates, patchPwshOutputIfNeeded("bash", updates))
    val patched = patchPwshOutputIfNeeded("pwsh", updates)
    // Every update has the screen line "p  ". The first is the main screen with history "x  ", the
    // second the main screen with history x and y, and the third the alternate screen with history
    // "y  ".
    for ((alternate, history) in listOf(false to listOf("x  "), false to listOf("x", "y"), true to listOf("y  "))) {
      updates.send(PtyUpdate.StateUpdate(ScreenState(listOf(line("p  ")), alternateScreen = alternate), history.map(::line)))
    }
    val texts = List(3) { (patched.receive() as PtyUpdate.StateUpdate).let { u -> (u.history + u.screenState.lines).map { it.text() } } }
    // On the main screen, trailing spaces go from history and screen lines, and the x in the
    // second update does not appear. The alternate-screen update passes through unchanged.
    assertEquals(listOf(listOf("x", "p"), listOf("y", "p"), listOf("y  ", "p  ")), texts)
  }

  @Test
  fun `a PowerShell process's execution units become patched commands with rising timestamps`() = pluginTest {
    val updates = Channel<PtyUpdate>(Channel.UNLIMITED)
    // The meta names /bin/pwsh as PROGRAM, so the output is patched. Nothing reads control, the
    // exit code never completes, and destroy does nothing.
    val got = attach(AlacrittyProcess(0, mapOf("PROGRAM" to "/bin/pwsh"), CompletableDeferred(), Channel(), updates) {}).second
    updates.send(PtyUpdate.ExecutionUnitBegin("ls"))
    // The history line "h  " and the grid line "g  " both carry trailing spaces that the patch
    // should trim.
    updates.send(PtyUpdate.ExecutionUnitComplete(listOf(line("h  "), line("g  ")), 1, 0, 5, ProtocolPath("/w")))
    updates.send(PtyUpdate.StateUpdate(ScreenState(), emptyList()))
    poll { got.find { it is PtyCommand.ExecutionUnitComplete } }
    assertEquals(listOf("h"), got.historyText())
    assertEquals(listOf("g"), got.filterIsInstance<PtyCommand.ExecutionUnitComplete>().single().grid.map { it.text() })
    // After the first command is skipped and the rest are sorted, equality with the distinct list
    // means no two commands share a timestamp.
    val times = got.drop(1).map { it.timestamp }.sorted()
    assertEquals(times.distinct(), times)
    coroutineContext.cancelChildren()
  }

  @Test
  fun `a working directory reported by shell integration goes to the terminal's meta`() = pluginTest {
    // A state entity for a fresh pty output, located in a terminal view.
    val out = PtyOutput(UID.random())
    val state = change {
      PtyOutputStateEntity(out, UID.random(), TaskIdentifier("t"), ViewLocation(terminalViewTypeId, TerminalLocation.PtyRef(out)), TerminalLocation.serializer())
    }
    // The collector discards commands and process info. Only withTerminalMeta's handling of
    // sendCommand matters here: a completed execution unit's directory becomes the meta's cwd.
    object : PtyOutputCollector, CoroutineScope by this {
      override val input = Channel<AlacrittyControl>()
      override suspend fun sendCommand(update: PtyCommand) {}
      override suspend fun sendProcessInfo(info: PtyProcessInfo) {}
      override val processInfo = MutableStateFlow(emptyList<PtyProcessInfo>())
      override val ptyOutput = out
    }.withTerminalMeta(state, tempDir(), ShellName.OTHER, null) {
      sendCommand(PtyCommand.ExecutionUnitComplete(emptyList(), 0, 0, ProtocolPath("/w"), 1, emptyList()))
      waitFor { entity(TerminalMetaEntity.stateAttr, state)?.get(TerminalMetaEntity.cwdAttr)?.path?.path == "/w" }
    }
  }
}
