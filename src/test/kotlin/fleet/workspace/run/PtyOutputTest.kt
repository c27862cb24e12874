/*
 * Tests v2 pty output: launches through contributed or command-line launchers, then reads output
 * through AttachApiV2 as batches of PtyCommand. `outputOf` waits for the pty output state entity
 * linked to a launch and answers its output id, and `attach` collects batches until its predicate
 * accepts everything gathered so far. The cases cover exit status and process info, environment
 * and working dir, stdin, resizing, clearing and attaching from a timestamp, view sharing by
 * flavor, regexp observers, and the shared exec API.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.*
import fleet.api.ExitStatus.ExitCode
import fleet.api.FileAddress
import fleet.api.exec.*
import fleet.common.run.api.*
import fleet.common.run.api.PtyCommand.*
import fleet.common.run.api.RunNodeStatus.Finished
import fleet.common.run.api.internal.ExecPtyWithSharedOutputApi
import fleet.common.run.api.v2.*
import fleet.common.run.api.v2.internal.*
import fleet.common.topology.each
import fleet.common.user.UserEntity
import fleet.kernel.*
import fleet.kernel.plugins.*
import fleet.kernel.rete.first
import fleet.navigation.common.api.PtyOutput
import fleet.navigation.common.api.PtyOutputLocation
import fleet.navigation.common.api.ViewLocation
import fleet.rpc.core.Blob
import fleet.util.UID
import fleet.workspace.run.api.pty.*
import fleet.workspace.run.api.v2.*
import fleet.workspace.run.api.v2.internal.withPrinter
import fleet.workspace.run.impl.RunWorkspacePlugin
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.serializer
import kotlin.test.*

private suspend fun contribute(f: ContributionScope.() -> Unit) = change {
  // Registers contributions in a change, scoped to the run workspace plug-in.
  object : ContributionScope, ChangeScope by this {
    override val pluginScope = findPluginScope(RunWorkspacePlugin)
  }.f()
}

private fun seq(t: SerializableTaskLaunchDescription) = SerializableLaunchStrategy.Sequentially(listOf(t))

/**
 * A command-line task running `sh -c` in `dir` with the environment variable X set to "x1".
 */
private fun sh(id: String, script: String, dir: FileAddress = tempDir()) =
  task(id, commandLineLauncherID.id, CommandLineParams.serializer(), CommandLineParams("sh", listOf("-c", script)),
       cliTaskLauncherModifier to CliTaskLauncherParams(dir, mapOf("X" to "x1")))

private fun lid(n: String) = TaskLauncherId("test.pty.$n", Unit.serializer())

private suspend fun end(uid: UID) = finalStatuses(uid).values.single()

/**
 * Launches one task with the given launcher id, Unit params and the given modifiers.
 */
private suspend fun go(id: TaskLauncherId<Unit>, vararg m: Pair<TaskLauncherModifier<*>, Any?>) = launch(seq(task(id.id, id.id, Unit.serializer(), Unit, *m)))

/**
 * Suspends until some entity linked to the launch is a pty output state, and answers the id of its
 * pty output.
 */
private suspend fun outputOf(launch: UID) =
  waitForNotNull { EntityWithLazyLaunchEntityRef.byLaunchId(launch).filterIsInstance<PtyOutputStateEntity<*>>().firstOrNull() }.ptyOutput.id

/**
 * Adds each batch to the result, then asks `done` about the whole list; `first` stops collecting
 * at the first true answer. A `done` that never answers true keeps collecting.
 */
private suspend fun attach(out: UID, from: Long = -1, stdin: Flow<StdinCommand> = emptyFlow(), done: (List<PtyCommand>) -> Boolean) =
  mutableListOf<PtyCommand>().apply { each(AttachApiV2).first().api.attach(out, stdin, from).first { addAll(it); done(this) } }

class PtyOutputTest {
  @Test
  fun `job 1 displayOutputView gives both lines, exit status, process info`() = pluginTest {
    val id = lid("cli")
    lateinit var info: StateFlow<List<PtyProcessInfo>>
    contribute {
      cliTaskLauncher(id) { displayOutputView("sh", listOf("-c", "echo one; echo two 1>&2; exit 4")) }
      // The observer is there only to capture the process info state; its regex is not expected to
      // match.
      ptyOutputObserver(id) { info = processInfoState; object : RegexpPtyOutputObserver(Regex("x")) { override suspend fun onMatch(match: MatchResult) {} } }
    }
    val uid = go(id, cliTaskLauncherModifier to CliTaskLauncherParams(tempDir()))
    attach(outputOf(uid)) { it.historyText().containsAll(listOf("one", "two")) }
    assertEquals(Finished(ExitCode(4)), end(uid))
    // One process ran; it has a positive pid, and its exit status resolves to the same code as the
    // launch.
    val p = info.value.single()
    assertTrue(p.pid > 0)
    assertEquals(ExitCode(4), p.exitStatus.await())
  }

  @Test
  fun `job 2 command line launcher runs in its dir with its environment`() = pluginTest {
    val dir = tempDir()
    val out = attach(outputOf(launch(seq(sh("test.pty.env", "echo \$PWD:\$X", dir))))) { it.historyText().any { l -> ":" in l } }
    // `$PWD` is the task's dir and `$X` comes from the launcher params, so the line reads
    // "<dir>:x1".
    assertEquals("${dir.path.path}:x1", out.historyText().single { ":" in it })
  }

  @Test
  fun `job 3 attach from a timestamp, stdin, resize by initiator only, clear`() = pluginTest {
    // Two users; only the first is passed to the launch as its initiator.
    val (owner, other) = change { List(2) { new(UserEntity) } }.map { DurableRef<UserEntity>(deprecatedUid(it)) }
    val uid = UID.random()
    // `printf a` leaves "a" on the screen without a newline, and `head -n1` keeps the process
    // alive until one stdin line arrives.
    each(LauncherApi).first().api.launch(uid, seq(sh("test.pty.attach", "echo x; printf a; head -n1")), owner)
    val out = outputOf(uid)
    val stdin = Channel<StdinCommand>(1)
    val shown = CompletableDeferred<Unit>()
    val attached = launch {
      // Returns false on every batch so this attach keeps forwarding stdin until it is cancelled;
      // `shown` fires once the screen's first line reads "a".
      attach(out, stdin = stdin.consumeAsFlow()) { c -> if (c.any { it is UpdateScreen && it.screen.lines.firstOrNull()?.text() == "a" }) shown.complete(Unit); false }
    }
    shown.await()
    val api = each(AttachApiV2).first().api
    api.resize(out, owner, 120, 50)
    // Only the initiator's resize takes effect, so the last screen is expected to be 120 wide, not
    // 100.
    api.resize(out, other, 100, 40)
    api.clear(out)
    stdin.send(StdinCommand(Blob("hi\n".toByteArray())))
    assertEquals(Finished(ExitCode(0)), end(uid))
    attached.cancel()
    // Cancelling the attach cancels the channel through `consumeAsFlow`; the wait makes sure that
    // happened.
    withTimeout(5000) { while (!stdin.isClosedForSend) delay(20) }
    val all = attach(out) { "hi" in it.historyText() }
    // Clearing the screen leaves history intact: both "x" and the echoed "hi" remain.
    assertEquals(listOf("x", "hi"), all.historyText())
    assertEquals(120, all.filterIsInstance<UpdateScreen>().last().screen.width)
    val x = all.filterIsInstance<AppendHistory>().first().timestamp
    // Attaching from the first history entry's timestamp returns only later entries, so "x" itself
    // is left out.
    assertEquals(listOf("hi"), attach(out, x) { it.historyText().isNotEmpty() }.historyText())
  }

  @Test
  fun `job 4 withPTYOutput shares a flavor view, opens another for another flavor`() = pluginTest {
    val id = lid("flavor")
    val views = mutableListOf<UID>()
    val other = UID.random()
    contribute {
      taskLauncher(id) {
        // an unflavored view of another type is no match for a flavor
        withPTYOutput(ViewLocation("other", PtyOutputLocation(other)), PtyOutputLocation.serializer()) {}
        // Two requests for flavor "a" get the same view; flavor "b" gets a new one.
        for (f in listOf("a", "a", "b")) withPTYOutput(f) { views += viewLocation.location.id }
      }
    }
    assertEquals(RunNodeStatus.succeed, end(go(id)))
    assertEquals(views[0], views[1])
    assertNotEquals(views[0], views[2])
    assertFalse(other in views)
  }

  @Test
  fun `job 5 regexp observer sees each match once, across a wrap, past a failing one`() = pluginTest {
    val id = lid("observer")
    val matches = mutableListOf<String>()
    contribute {
      taskLauncher(id) {
        withPTYOutput {
          // The three chunks form the single history line "xab 9", which matches "ab" and "9" once
          // each.
          withPrinter { p -> for (s in listOf("xa", "b 9", "\n")) p.appendStdout(s) }
          // a match on the screen is seen once, however often the screen comes
          val screen = ScreenState(listOf(Line(listOf(LineChunk("9", PtyColor.Indexed(0), PtyColor.Indexed(15), 0)), false)))
          // The same screen sent twice, with timestamps 100 and 101, adds only one more "9".
          repeat(2) { sendCommand(UpdateScreen(screen, 100L + it)) }
        }
      }
      // This observer throws on every match; the other observer is still expected to see all of
      // its matches.
      ptyOutputObserver(id) { object : RegexpPtyOutputObserver(Regex(".")) { override suspend fun onMatch(match: MatchResult) = error("fails") } }
      ptyOutputObserver(id) { object : RegexpPtyOutputObserver(Regex("ab|9")) { override suspend fun onMatch(match: MatchResult) { matches += match.value } } }
    }
    assertEquals(RunNodeStatus.succeed, end(go(id)))
    assertEquals(listOf("ab", "9", "9"), matches)
  }

  @Test
  fun `job 6 shared exec output and status`() = pluginTest {
    val out = PtyOutput(UID.random())
    // `execPty` returns the exit code, and the shared exec entity linked to the output records the
    // same code as a finished status.
    assertEquals(ExitCode(3), each(ExecPtyWithSharedOutputApi).first().api.execPty(out, "sh", listOf("-c", "echo shared; exit 3"), tempDir(), emptyMap()))
    attach(out.id) { "shared" in it.historyText() }
    assertEquals(Finished(ExitCode(3)), entity(SharedPtyExecEntity.PtyOutputAttr, out)!!.status)
  }
}
