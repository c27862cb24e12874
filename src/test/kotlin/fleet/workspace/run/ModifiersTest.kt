/*
 * Tests the launcher modifiers of the v2 run API: downloading artifacts before a launcher runs,
 * and the no-parallel-run question between two launches of the same task. Each download test
 * registers, inside the run plug-in's contribution scope, a CLI launcher that records a value at
 * launch time, the download modifier, and an observer that collects history lines into `out`.
 * `download` then launches one task and renders `out` as text. Because `ran` and `out` are only
 * appended to, a second download in the same test sees the lines of the first.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.*
import fleet.api.ExitStatus.Aborted
import fleet.api.exec.*
import fleet.common.run.api.PtyCommand.*
import fleet.common.run.api.RunNodeStatus.*
import fleet.common.run.api.RunNodeStatus.Companion.succeed
import fleet.common.run.api.isTerminal
import fleet.common.run.api.v2.*
import fleet.common.run.api.v2.internal.*
import fleet.common.run.api.v2.internal.DownloadArtifacts.Entry
import fleet.common.run.api.v2.internal.SerializableLaunchStrategy.Sequentially
import fleet.common.run.impl.v2.NoParallelRunEntity
import fleet.common.run.impl.v2.NoParallelRunEntity.Result.*
import fleet.common.topology.*
import fleet.kernel.*
import fleet.kernel.plugins.*
import fleet.kernel.rete.first
import fleet.protocol.run.v2.AllowParallelRunParams
import fleet.util.UID
import fleet.workspace.run.api.v2.*
import fleet.workspace.run.api.v2.internal.downloadArtifactsModifier
import fleet.workspace.run.impl.RunWorkspacePlugin
import java.nio.file.*
import java.util.zip.*
import kotlinx.serialization.builtins.serializer
import kotlin.test.*

class ModifiersTest {
  // One entry per launch, holding the value `atLaunch` returned when the launcher ran.
  private val ran = mutableListOf<Boolean>()
  private val out = mutableListOf<Line>()

  // Waits for the final statuses of the launch and expects exactly one.
  private suspend fun end(uid: UID) = finalStatuses(uid).values.single()

  // Local path where the host's download service caches the URI; the tests also resolve the
  // version file and unpacked files beside it.
  private suspend fun cached(uri: String) = Path.of(Host.lookup(LOCAL_HOST_ID)!!.download.fetchCacheInfo(uri).path.path)

  /** A launcher behind the download modifier; an observer keeps its output. */
  private suspend fun register(name: String, atLaunch: () -> Boolean = { true }) = TaskLauncherId("test.mod.$name", Unit.serializer()).also { id ->
    change {
      // A contribution scope bound to the run workspace plug-in, so the contributions are
      // registered as the plug-in's own.
      object : ContributionScope, ChangeScope by this {
        override val pluginScope = findPluginScope(RunWorkspacePlugin)
      }.run {
        cliTaskLauncher(id) { ran += atLaunch() }
        downloadArtifactsModifier(id)
        ptyOutputObserver(id) {
          object : PtyOutputObserver {
            override suspend fun appendHistory(line: AppendHistory) { out += line.line }
            override suspend fun updateScreen(screen: UpdateScreen) {}
          }
        }
      }
    }
  }

  // Launches one task with a single artifact entry and a temporary working dir, asserts it
  // succeeds, and joins every collected line, ending each unwrapped line with a newline.
  private suspend fun download(id: TaskLauncherId<Unit>, e: Entry): String {
    assertEquals(succeed, end(launch(Sequentially(listOf(task(id.id, id.id, Unit.serializer(), Unit,
      downloadArtifactsLauncherModifier to DownloadArtifacts(listOf(e)), cliTaskLauncherModifier to CliTaskLauncherParams(tempDir())))))))
    return out.joinToString("") { it.text() + if (it.isWrapped) "" else "\n" }
  }

  @Test
  fun `job 1 zip artifact is fetched, unpacked and versioned once, before the launcher`() = pluginTest {
    val src = Files.createTempDirectory("art").resolve("tool.zip")
    ZipOutputStream(Files.newOutputStream(src)).use { it.putNextEntry(ZipEntry("bin/tool")); it.write(1) }
    val uri = "${src.toUri()}"
    val zip = cached(uri)
    val version = zip.resolveSibling("dependency.version")
    val tool = zip.resolveSibling("tool/bin/tool")
    val e = Entry("my-tool", uri, true, "1.2", listOf("bin/tool"))
    // The launcher records whether the version file already exists, proving the artifact is done
    // before the launcher starts.
    val id = register("zip") { Files.exists(version) }
    // The regex allows any size in Kb; the title is shown with the hyphen in "my-tool" turned into
    // a space.
    assertContains(download(id, e), Regex("Download my tool \\([\\d.,]+ Kb\\)\nUnpacking...\n"))
    assertTrue(Files.isExecutable(tool))
    assertFalse(Files.exists(zip))
    assertEquals("1.2", Files.readString(version))
    // With the tool deleted and the version file still there, the second launch is expected
    // neither to fetch nor to unpack again.
    Files.delete(tool)
    download(id, e)
    assertFalse(Files.exists(tool))
    assertEquals(listOf(true, true), ran)
  }

  @Test
  fun `job 2 plain artifact in the cache is not fetched again`() = pluginTest {
    val src = "${Files.writeString(Files.createTempDirectory("art").resolve("a.txt"), "fresh").toUri()}"
    val file = cached(src)
    // Seeds the cache path with different text; the test expects the cached copy to survive the
    // launch untouched.
    Files.writeString(Files.createDirectories(file.parent).resolve(file.fileName), "cached")
    download(register("plain"), Entry("a", src, version = "1"))
    assertEquals("cached", Files.readString(file))
  }

  @Test
  fun `job 3 failed download is told on stderr and the launch goes on`() = pluginTest {
    val text = download(register("fail"), Entry("gone", "file:/nonexistent/gone.zip", version = "1"))
    // A failed download is reported with the artifact name and the missing path, and the launcher
    // still runs.
    assertContains(text, "Download of dependency 'gone' failed.\nCaused by: /nonexistent/gone.zip\n")
    // The last error line is drawn in indexed colour 1.
    assertEquals(PtyColor.Indexed(1), out.last().cells.single().foreground)
    assertEquals(listOf(true), ran)
  }

  @Test
  fun `job 4 no parallel run replaces the other, or keeps it, or runs both when allowed`() = pluginTest {
    // Launches a `sh -c` command task with a temp dir and the allow-parallel-run flag.
    suspend fun np(script: String, allow: Boolean = false) = launch(Sequentially(listOf(
      task("test.mod.np", commandLineLauncherID.id, CommandLineParams.serializer(), CommandLineParams("sh", listOf("-c", script)),
           cliTaskLauncherModifier to CliTaskLauncherParams(tempDir()), allowParallelRunLauncherModifier to AllowParallelRunParams(allow)))))
    // Each launch here has exactly one step.
    fun UID.step() = LaunchEntity.byLaunchUid(this)!!.steps.single()
    /** A long task, then once it runs, a second whose question gets [r]. */
    suspend fun twice(r: NoParallelRunEntity.Result): Pair<UID, UID> {
      val a = np("sleep 30")
      // The second launch starts only once the first has a lazy launch reference, so the first is
      // already running when the question comes up.
      waitForNotNull<Any> { EntityWithLazyLaunchEntityRef.byLaunchId(a).firstOrNull() }
      val b = np("exit 0")
      // The question is stored as a NoParallelRunEntity linked to the running step; setting its
      // result answers it.
      val n = waitForNotNull { entities(NoParallelRunEntity.launchStepEntityAttr, a.step()).firstOrNull() }
      change { n[NoParallelRunEntity.resultAttr] = r }
      return a to b
    }
    val (a, b) = twice(REPLACE_OTHER)
    // Replacing aborts the long-running first launch and lets the second succeed.
    assertEquals(Finished(Aborted), end(a))
    assertEquals(succeed, end(b))
    val (c, d) = twice(KEEP_OTHER)
    // Keeping the other aborts the new launch and leaves the first running.
    assertEquals(Finished(Aborted), end(d))
    // With parallel runs allowed no question is asked, and the launch succeeds next to the running
    // one.
    assertEquals(succeed, end(np("exit 0", true)))
    assertFalse(c.step().status.isTerminal)
    // Aborts the still-running `sleep 30` launch so it does not outlive the test.
    each(LauncherApi).first().api.abortAndCleanupLaunch(c, 1)
  }
}
