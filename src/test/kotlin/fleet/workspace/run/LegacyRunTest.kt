/*
 * Exercises the older run API end to end through small entity types that each forward one pipeline
 * hook (preprocess, launch, process output, complete) to a lambda stored in a transient attribute,
 * so every test can plug its own behaviour into a task type. Tests launch tasks through the first
 * RunApi service, attach through the first AttachApi service, and read back the lines a client
 * would show along with their colour index. The cases cover command output and exit status, pty
 * output with and without the Alacritty service, sequences, downloads, the order in which
 * processors run, stdin forwarding, and the errors for nodes or task types that cannot run.
 */
package fleet.workspace.run

import com.jetbrains.rhizomedb.*
import fleet.api.ExitStatus.*
import fleet.api.exec.PtyColor
import fleet.common.run.api.*
import fleet.common.run.api.RunNodeStatus.Finished
import fleet.common.run.api.output.progressOutputEntity
import fleet.common.topology.*
import fleet.kernel.*
import fleet.kernel.rete.first
import fleet.protocol.run.*
import fleet.util.UID
import fleet.rpc.core.Blob
import fleet.common.run.impl.PtyOwnerEntity
import fleet.common.user.UserEntity
import kotlinx.coroutines.*
import kotlinx.coroutines.channels.Channel
import fleet.workspace.run.api.*
import fleet.workspace.run.api.download.*
import java.nio.file.*
import java.util.zip.*
import kotlin.test.*
import kotlinx.coroutines.flow.*
import kotlinx.serialization.json.*

private interface Fn : Entity {
  // Mixin holding one required transient attribute; the four hook entity types below include it,
  // so each of them carries the lambda that answers its calls.
  companion object : Mixin<Fn>(Fn::class) {
    val f = requiredTransient<suspend (Any, Any?) -> Any>("f")
  }
}

/**
 * Calls the entity's stored lambda with up to two arguments and casts the result to whatever the
 * caller expects; a wrong cast only fails where the result is used.
 */
@Suppress("UNCHECKED_CAST")
private suspend fun <T> Entity.call(a: Any, b: Any? = null) = getRequired(Fn.f)(a, b) as T

/**
 * Each of these four types has only its interface method, and that method passes its arguments
 * straight to the stored lambda.
 */
private class Pre(override val eid: Int) : RunTaskPreprocessor {
  companion object : EntityType<Pre>(Pre::class, ::Pre, RunTaskPreprocessor, Fn)
  override suspend fun preprocess(runTask: RunTask): RunTask = call(runTask)
}

private class OutProc(override val eid: Int) : RunTaskOutputProcessor {
  companion object : EntityType<OutProc>(OutProc::class, ::OutProc, RunTaskOutputProcessor, Fn)
  override suspend fun processOutput(runTask: RunTask, previousOutput: RunOutput): OutputProcessingResult = call(runTask, previousOutput)
}

private class Launch(override val eid: Int) : RunTaskLauncher {
  companion object : EntityType<Launch>(Launch::class, ::Launch, RunTaskLauncher, Fn)
  override suspend fun launch(runTask: RunTask): RunOutput = call(runTask)
}

private class Done(override val eid: Int) : RunTaskCompletionProcessor {
  companion object : EntityType<Done>(Done::class, ::Done, RunTaskCompletionProcessor, Fn)
  override suspend fun process(runTask: RunTask, runNodeEntity: RunNodeEntity) = call<Unit>(runTask, runNodeEntity)
}

/**
 * Builds a task of the given type whose payload is a serialized CommandLineTask that runs the
 * script with `sh -c`, optionally in a pty; title and name are the same string.
 */
private fun cmd(title: String, script: String, pty: Boolean = false, type: TaskType = CommandLineTask.TYPE) =
  RunTask(title, title, type, Json.encodeToJsonElement(CommandLineTask.serializer(), CommandLineTask("sh", listOf("-c", script), pty)))

/**
 * Launches the tasks together and answers the UID of the resulting node; `node` and `finalStatus`
 * look that UID up again.
 */
private suspend fun run(vararg tasks: RunTask): UID = each(RunApi).first().api.launch(tasks.toList())

private suspend fun attachApi() = each(AttachApi).first().api

private fun node(uid: UID) = uid.byUidOrNull() as RunNodeEntity

/**
 * Suspends until the node's status is terminal, so a running or pending status is never returned.
 */
private suspend fun finalStatus(uid: UID): RunNodeStatus = node(uid).let { n -> waitForNotNull { n.status.takeIf { it.isTerminal } } }

/** The lines (text to colour) of [uid]'s output as a client shows them, a wrapped line joined to the next, once all of [expected] have come. */
private suspend fun attach(uid: UID, vararg expected: String, stdin: Flow<StdinCommand> = emptyFlow()): Map<String, Int> {
  // Insertion order is kept so tests can compare the order of lines, as job 5 does with its keys.
  val lines = LinkedHashMap<String, Int>()
  var wrapped = ""
  // Collection stops when `takeWhile` sees a batch after which every expected prefix is present; a
  // stream that ends earlier just returns what was seen.
  attachApi().attach(uid, stdin, -1).takeWhile { batch ->
    batch.flatMap { c -> if (c is PtyCommand.AppendHistory) listOf(c.line) else (c as? PtyCommand.UpdateScreen)?.screen?.lines.orEmpty() }
      .forEach { l ->
        val shown = wrapped + l.text()
        if (shown.isNotBlank()) lines[shown.trim()] = (l.cells.first().foreground as PtyColor.Indexed).index
        // A wrapped line is not final: its text is carried and prefixed to the next line, so "ab"
        // split as "a" (wrapped) then "b" is stored once as "ab" as well as under "a".
        wrapped = if (l.isWrapped) shown else ""
      }
    !expected.all { e -> lines.keys.any { it.startsWith(e) } }
  }.collect()
  return lines
}

/**
 * Creates a hook entity registered for `taskType` through `typeAttr`, storing `f` as its behaviour
 * and, when given, setting the order attribute to the paired value.
 */
private fun <E : Entity> contribute(type: EntityType<E>, typeAttr: Attributes<*>.Required<TaskType>, taskType: TaskType,
  order: Pair<Attributes<*>.Optional<Int>, Int>? = null, f: suspend (Any, Any?) -> Any): E =
  type.new { it[typeAttr] = taskType; it[Fn.f] = f; order?.let { (a, o) -> it[a] = o } }

class LegacyRunTest {
  @Test
  fun `job 1 - command task output, exit status and completion processors`() = pluginTest {
    val title = "legacy-${UID.random().id}"
    val calls = mutableListOf<String>()
    // One completion processor for every task type and one for command tasks only; both ignore
    // tasks from other tests by comparing the random title.
    for ((name, type) in listOf("all" to ALL_RUN_CONFIGURATIONS, "command" to CommandLineTask.TYPE)) {
      contribute(Done, RunTaskCompletionProcessor.typeAttr, type) { t, n ->
        if ((t as RunTask).title == title) synchronized(calls) { calls += "$name ${(n as RunNodeEntity).status}" }
        Unit
      }
    }
    val uid = run(cmd(title, "echo out; echo err 1>&2; sleep 0.2; echo more; printf end; exit 2"))
    // `printf end` leaves no trailing newline, yet the test still expects "end" as a line of its
    // own.
    assertEquals(mapOf("out" to 0, "err" to 1, "more" to 0, "end" to 0), attach(uid, "out", "err", "more", "end"))
    assertEquals(Finished(ExitCode(2)), finalStatus(uid))
    // Completion processors may run after the node is terminal, so the test polls until both have
    // recorded a call.
    while (calls.size < 2) delay(20)
    // The processor registered for the command type runs before the one registered for all types,
    // and both see the final status.
    assertEquals(listOf("command", "all").map { "$it ${Finished(ExitCode(2))}" }, calls)
    val pidFile = Path.of(tempDir().path.path, "pid")
    // The PID is written to a temporary name and then moved, so the polling loop never reads a
    // half-written file; `exec` makes `sleep` keep that PID.
    val long = run(cmd("long", "echo \$\$ > $pidFile.tmp; mv $pidFile.tmp $pidFile; exec sleep 30"))
    while (!Files.exists(pidFile)) delay(20)
    // Deleting the node is expected to end its process; `get` with a five-second timeout throws if
    // the process is still alive by then.
    change { delete(node(long)) }
    ProcessHandle.of(Files.readString(pidFile).trim().toLong()).ifPresent { it.onExit().get(5, java.util.concurrent.TimeUnit.SECONDS) }
  }

  @Test
  fun `job 2 - pty output through Alacritty, or the legacy pty output without it`() = pluginTest {
    val pty = cmd("pty", "echo out; echo err 1>&2", pty = true)
    val uid = run(pty)
    attach(uid, "out", "err")
    // With the Alacritty service present, the node's single pty output subscriber is an
    // AlacrittyOutputEntity.
    assertIs<AlacrittyOutputEntity>(entities(TerminalOutputEntity.ptyOutputSubscriberEntityAttr, node(uid)).single())
    try {
      // Removes the local host's Alacritty services so the next pty run falls back to a
      // PtyOutputEntity.
      change { ServiceEntity.all().filter { it.hostId == LOCAL_HOST_ID && it.descriptor == AlacrittyApi }.forEach { delete(it) } }
      val legacy = run(pty)
      assertIs<PtyOutputEntity>(entities(TerminalOutputEntity.ptyOutputSubscriberEntityAttr, node(legacy)).single())
      attach(legacy, "out", "err")
    }
    finally {
      // Boots the local host again, restoring the removed services even when an assertion above
      // fails.
      bootLocalHost()
    }
  }

  @Test
  fun `job 3 - blank program gives a finished node with a message`() = pluginTest {
    // A program made only of whitespace counts as missing, and the node is already terminal when
    // `run` returns.
    val uid = run(RunTask("blank", "blank", CommandLineTask.TYPE, buildJsonObject { put("program", " ") }))
    assertTrue(node(uid).status.isTerminal)
    attach(uid, "No program specified.")
  }

  @Test
  fun `job 4 - preprocessor rewrites args, output processor sees the output`() = pluginTest {
    val type = TaskType("test.legacy.${UID.random().id}")
    contribute(Launch, RunTaskLauncher.TypeAttr, type) { t, _ ->
      entities(RunTaskLauncher.TypeAttr, CommandLineTask.TYPE).first().launch(t as RunTask)
    }
    // The preprocessor replaces the whole payload, so the launcher runs "echo after" and "before"
    // is never printed.
    contribute(Pre, RunTaskPreprocessor.TypeAttr, type) { t, _ -> (t as RunTask).copy(task = cmd("", "echo after").task) }
    // The output processor writes one more stdout line through the node's standard output entity
    // and keeps the output as it is.
    contribute(OutProc, RunTaskOutputProcessor.TypeAttr, type) { _, o ->
      (o as RunOutput).runNodeEntity.standardOutputEntity!!.appendStdout("seen\n")
      OutputProcessingResult(o)
    }
    val lines = attach(run(cmd("x", "echo before", type = type)), "after", "seen")
    assertFalse("before" in lines)
  }

  @Test
  fun `job 5 - tasks in sequence under one node`() = pluginTest {
    // Two tasks launched together sit under one sequential node; the first sleeps so the progress
    // entity can be seen while the node runs.
    val uid = run(cmd("one", "sleep 0.5; echo one"), cmd("two", "echo two; exit 3"))
    val sequence = node(uid) as SequentialRunNodeEntity
    waitFor { sequence.progressOutputEntity != null }
    assertEquals(listOf("one", "two"), attach(uid, "one", "two").keys.toList())
    assertEquals(Finished(ExitCode(3)), finalStatus(uid))
    // Children are numbered from 0 in launch order, and the sequence ends with the last child's
    // exit code, 3.
    assertEquals(listOf(0, 1), sequence.nodes.map { it.order })
    // The progress entity exists only while the sequence runs.
    assertNull(sequence.progressOutputEntity)
    // A node created directly as aborted has no output at all, so attaching to it yields an empty
    // stream instead of an error.
    val aborted = change { RunNodeEntity("aborted").also { it[RunNodeEntity.statusAttr] = RunNodeStatus.aborted } }
    assertEquals(emptyList(), attachApi().attach(deprecatedUid(aborted), emptyFlow(), -1).toList())
  }

  @Test
  fun `job 6 - download run task unpacks, or ends with an error`() = pluginTest {
    val zip = Path.of(tempDir().path.path, "dep.zip")
    // The archive holds one script entry, `bin/tool`, which the download task is asked to make
    // executable.
    ZipOutputStream(Files.newOutputStream(zip)).use { it.putNextEntry(ZipEntry("bin/tool")); it.write("#!/bin/sh\n".toByteArray()) }
    suspend fun download(uri: String) = run(RunTask("dl", "dl", DownloadRunTask.TYPE,
      Json.encodeToJsonElement(DownloadRunTask.serializer(), DownloadRunTask(uri, true, listOf("bin/tool"), "1.2"))))
    val uri = zip.toUri().toString()
    val uid = download(uri)
    assertEquals(RunNodeStatus.succeed, finalStatus(uid))
    // Size suffixes such as " (1.2 Kb)" are cut off before comparing, so only the two step titles
    // are checked.
    assertEquals(listOf("Download dep.zip", "Unpacking..."), attach(uid, "Unpacking...").keys.map { it.substringBefore(" (") })
    // The cache path for the URI has siblings: a version file holding "1.2" and a `dep` directory
    // named after the archive, with the unpacked tool inside.
    val cached = Path.of(Host.lookup(LOCAL_HOST_ID)!!.download.fetchCacheInfo(uri).path.path)
    assertEquals("1.2", Files.readString(cached.resolveSibling("dependency.version")))
    assertTrue(Files.isExecutable(cached.resolveSibling("dep").resolve("bin/tool")))
    assertNull(node(uid).progressOutputEntity)
    val missing = download(zip.resolveSibling("no.zip").toUri().toString())
    // A missing source file ends the node as Finished(Other), with no progress entity left and an
    // error line that starts "Download of dependency".
    assertEquals(Finished(Other), finalStatus(missing))
    assertNull(node(missing).progressOutputEntity)
    assertEquals(listOf("Download no.zip", "Download of dependency"), attach(missing, "Download of dependency").keys.map { it.substringBefore(" '") })
  }

  @Test
  fun `preprocessors by type then ALL, output processors chained, completion after their jobs`() = pluginTest {
    val title = UID.random().id
    val type = TaskType("test.legacy.$title")
    // Order within the task type comes first (1 adds "a", 2 adds "b"), then the ALL processor adds
    // "c" despite its order 0, so the name reaches the launcher as "abc".
    for ((t, o, s) in listOf(Triple(type, 2, "b"), Triple(ALL_RUN_CONFIGURATIONS, 0, "c"), Triple(type, 1, "a")))
      contribute(Pre, RunTaskPreprocessor.TypeAttr, t, RunTaskPreprocessor.OrderAttr to o) { r, _ ->
        (r as RunTask).run { if (this.title == title) copy(name = name + s) else this }
      }
    // The launcher returns a finished output whose text is the preprocessed name.
    contribute(Launch, RunTaskLauncher.TypeAttr, type) { r, _ -> change { shared { DeadRunOutput("first", (r as RunTask).name) } } }
    val job = Job()
    contribute(OutProc, RunTaskOutputProcessor.TypeAttr, type, RunTaskOutputProcessor.OrderAttr to 2) { _, o ->
      (o as RunOutput).runNodeEntity.standardOutputEntity!!.appendStdout(o.runNodeEntity.title)
      OutputProcessingResult(o)
    }
    // The order-1 output processor runs first and replaces the output with a new one that carries
    // the name, plus a job that completion has to wait for; the order-2 processor then appends to
    // the node's title.
    contribute(OutProc, RunTaskOutputProcessor.TypeAttr, type, RunTaskOutputProcessor.OrderAttr to 1) { r, _ ->
      OutputProcessingResult(change { shared { DeadRunOutput("second", "${(r as RunTask).name}\n") } }, job)
    }
    val completed = Job()
    contribute(Done, RunTaskCompletionProcessor.typeAttr, type) { _, _ -> completed.complete() }
    attach(run(RunTask(title, "", type, JsonNull)), "abc", "second")
    // After 300 ms the completion processor must not have run, because the job returned by the
    // output processor is still active.
    delay(300)
    assertFalse(completed.isCompleted)
    job.complete()
    completed.join()
  }

  @Test
  fun `sequence stops after a failed child, gives its terminal owner to children`() = pluginTest {
    val file = Path.of(tempDir().path.path, "two")
    val uid = run(cmd("one", "sleep 0.5; exit 4"), cmd("two", "touch $file"))
    val sequence = node(uid) as SequentialRunNodeEntity
    // Gives the sequence a pty owner with 7 rows and 9 columns; the child node is expected to
    // receive an owner with the same rows.
    PtyOwnerEntity.new {
      it[PtyOwnerEntity.ptyAttr] = sequence; it[PtyOwnerEntity.ownerAttr] = UserEntity.new()
      it[PtyOwnerEntity.rowsAttr] = 7; it[PtyOwnerEntity.columnsAttr] = 9; it[PtyOwnerEntity.clearTimestampAttr] = 0
    }
    waitFor { sequence.nodes.any { entity(PtyOwnerEntity.ptyAttr, it)?.rows == 7 } }
    assertEquals(Finished(ExitCode(4)), finalStatus(uid))
    // The first child exits with 4, so the second child is never created and its file is never
    // touched.
    assertEquals(1, sequence.nodes.size)
    // The middle task has a type with no launcher, which ends the sequence as Finished(Other)
    // after the first child and keeps the third from running.
    val refused = run(cmd("ok", "true"), cmd("none", "true", type = TaskType("test.legacy.none")), cmd("three", "touch $file"))
    assertEquals(Finished(Other), finalStatus(refused))
    assertEquals(1, (node(refused) as SequentialRunNodeEntity).nodes.size)
    assertFalse(Files.exists(file))
  }

  @Test
  fun `attach forwards stdin, errors for no output, no launcher, a missing program`() = pluginTest {
    val stdin = Channel<StdinCommand>()
    val sequence = run(cmd("a", "echo a", pty = true), cmd("b", "echo ask; read x; echo got \$x", pty = true), cmd("c", "echo c"))
    // Sends one stdin line once the second child exists; `read x` in that child consumes it.
    launch { waitFor { (node(sequence) as SequentialRunNodeEntity).nodes.size == 2 }; stdin.send(StdinCommand(Blob("hi\n".toByteArray()))) }
    attach(sequence, "got hi", "c", stdin = stdin.consumeAsFlow())
    // `consumeAsFlow` cancels the channel when collection ends, so this waits until the finished
    // attach has released it.
    withTimeout(5000) { while (!stdin.isClosedForSend) delay(20) }
    val running = change { RunNodeEntity("none") }
    // A node with no output makes attach throw IllegalStateException.
    assertFailsWith<IllegalStateException> { attachApi().attach(deprecatedUid(running), emptyFlow(), -1).collect() }
    // A task type with no launcher is rejected at launch with IllegalArgumentException.
    assertFailsWith<IllegalArgumentException> { run(RunTask("x", "x", TaskType("test.legacy.none"), JsonNull)) }
    attach(run(RunTask("m", "m", CommandLineTask.TYPE, buildJsonObject { put("program", "/no/such") })), "Cannot start")
  }
}
