/*
 * Tests the legacy pty worker behind a PtyOutputEntity. A real sh runs under a run node, AttachApi
 * streams its output by the node's uid, and the tests poll the collected commands for history,
 * screens, echoed input and resizing driven by a PtyOwnerEntity. start wraps the process so that
 * each resize it receives is recorded. attach can start from a timestamp to skip older history,
 * and screen picks the latest matching screen.
 */
package fleet.workspace.run

import fleet.api.exec.ExecApiProcess
import fleet.common.run.api.*
import fleet.common.run.impl.PtyOwnerEntity
import fleet.common.topology.Host
import fleet.common.topology.each
import fleet.common.user.UserEntity
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.kernel.rete.first
import fleet.rpc.core.Blob
import fleet.workspace.run.api.PtyOutputEntity
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.test.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

private suspend fun <T : Any> poll(f: () -> T?): T {
  while (true) f()?.let { return it } ?: delay(50)
}

/**
 * Collects in the receiver scope. from defaults to -1, which yields the whole history.
 */
private fun CoroutineScope.attach(node: RunNodeEntity, stdin: Flow<StdinCommand> = emptyFlow(), from: Long = -1) =
  CopyOnWriteArrayList<PtyCommand>().also { got ->
    launch { each(AttachApi).first().api.attach(deprecatedUid(node), stdin, from).collect { got += it } }
  }

/**
 * Returns the last UpdateScreen whose line texts satisfy p, or null, so a poll retries until one
 * matches.
 */
private fun List<PtyCommand>.screen(p: (List<String>) -> Boolean) =
  filterIsInstance<PtyCommand.UpdateScreen>().map { it.screen }.lastOrNull { s -> p(s.lines.map { it.text() }) }

class TerminalWorkerTest {
  /** `sh -c [script]` in a pty under a run node with a legacy PtyOutputEntity; the sizes given to the process go to [sizes]. */
  private suspend fun start(script: String, sizes: MutableList<Pair<Int, Int>> = mutableListOf()): RunNodeEntity {
    val real = Host.lookup("local")!!.exec.execPty("sh", listOf("-c", script), tempDir().path, emptyMap(), 80, 24)
    val process = object : ExecApiProcess by real {
      // Records the size after forwarding it, so sizes holds what the process was actually given.
      override suspend fun resize(columns: Int, rows: Int) = real.resize(columns, rows).also { sizes += columns to rows }
    }
    return change {
      RunNodeEntity("sh").also { node ->
        ProcessInfoEntity.new { it[ProcessInfoEntity.runNodeAttr] = node; it[ProcessInfoEntity.commandLineAttr] = script }
        PtyOutputEntity(process, node, GlobalScope)
      }
    }
  }

  @Test
  fun `lines follow ProcessLaunched, the last screen goes to history at the exit, a later attach skips older history`() = pluginTest {
    val node = start("seq 45")
    val got = attach(node)
    // seq prints 45 lines into 24 rows. The early lines scroll into history, and the rest arrive
    // there when the last screen is flushed at exit.
    poll { got.historyText().takeIf { "45" in it } }
    assertIs<PtyCommand.ProcessLaunched>(got[0])
    assertEquals((1..45).map { "$it" }, got.historyText())
    val later = attach(node, from = got.filterIsInstance<PtyCommand.AppendHistory>()[43].timestamp)
    assertEquals(listOf("45"), poll { later.historyText().ifEmpty { null } })
    coroutineContext.cancelChildren()
  }

  @Test
  fun `input bytes reach the process`() = pluginTest {
    // The input reaches cat, which writes hello back, so it shows on a screen.
    val got = attach(start("cat"), flowOf(StdinCommand(Blob("hello\n".toByteArray()))))
    poll { got.screen { "hello" in it } }
    coroutineContext.cancelChildren()
  }

  @Test
  fun `the owner's size resizes emulator and process, at least 10x3, and a clear keeps the last non-blank line`() = pluginTest {
    val sizes = CopyOnWriteArrayList<Pair<Int, Int>>()
    // The script prints a, b and a blank line, then cat keeps the process alive.
    val node = start("echo a; echo b; echo; cat", sizes)
    val got = attach(node)
    poll { got.screen { "b" in it } }
    val owner = change {
      PtyOwnerEntity.new {
        it[PtyOwnerEntity.ptyAttr] = node; it[PtyOwnerEntity.ownerAttr] = UserEntity.new {}
        it[PtyOwnerEntity.columnsAttr] = 80; it[PtyOwnerEntity.rowsAttr] = 24; it[PtyOwnerEntity.clearTimestampAttr] = 0
      }
    }
    // After the clear, the only non-blank line left on the screen is the last one, b.
    change { owner[PtyOwnerEntity.clearTimestampAttr] = 1 }
    poll { got.screen { it.filter(String::isNotBlank) == listOf("b") } }
    change { owner[PtyOwnerEntity.columnsAttr] = 5; owner[PtyOwnerEntity.rowsAttr] = 2 }
    // Asking for 5x2 gives a 10x3 screen, and the last size given to the process is also 10x3.
    poll { got.screen { true }?.takeIf { it.width == 10 && it.height == 3 } }
    assertEquals(10 to 3, sizes.last())
    coroutineContext.cancelChildren()
  }
}
