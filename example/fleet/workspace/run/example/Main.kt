/*
 * Runs a run.json end to end against a local host. The file's text is written into a document
 * entity, the run-config parser's task entities are awaited, and each task is printed with its
 * type and parse errors. When a task name is also given, that task and its dependencies are put in
 * dependency order and launched one after another through the launcher API. Their terminal output
 * is printed as it arrives, then each step's final status. The returned number is the exit code: 0
 * for a listing or an all-succeeded launch, 1 for errors or a failed step, 2 for an unknown task.
 */
package fleet.workspace.run.example

import andel.text.Text
import com.jetbrains.rhizomedb.entities
import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.get
import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.document.DocumentEntity
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.isTerminal
import fleet.common.run.api.v2.CliTaskLauncherParams
import fleet.common.run.api.v2.CommandLineParams
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.cliTaskLauncherModifier
import fleet.common.run.api.v2.commandLineLauncherID
import fleet.common.run.api.v2.internal.AttachApiV2
import fleet.common.run.api.v2.internal.EntityWithLazyLaunchEntityRef
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.run.api.v2.internal.SerializableLaunchStrategy
import fleet.common.run.api.v2.internal.SerializableLauncherModifier
import fleet.common.run.api.v2.internal.SerializableTaskLaunchDescription
import fleet.common.run.impl.RunConfigDocumentEntity
import fleet.common.run.impl.v2.RunJsonConfigurationsEntity
import fleet.common.run.impl.v2.RunJsonTaskEntity
import fleet.common.topology.LOCAL_HOST_ID
import fleet.common.topology.bootLocalHost
import fleet.common.topology.each
import fleet.kernel.change
import fleet.kernel.plugins.findPluginScope
import fleet.kernel.plugins.loadPlugin
import fleet.kernel.rete.first
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.protocol.run.v2.TaskDescriptor
import fleet.util.UID
import fleet.workspace.run.impl.RunWorkspacePlugin
import java.io.File
import java.io.PrintStream
import kotlin.system.exitProcess
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.MapSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/** Boots the stand-in host and loads the plug-in once per process. */
suspend fun bootHost() {
  bootLocalHost()
  // A failing lookup is taken to mean the plug-in is not loaded yet, so calling this twice in one
  // process loads it only once.
  if (runCatching { findPluginScope(RunWorkspacePlugin) }.isFailure) {
    loadPlugin(RunWorkspacePlugin)
  }
}

/**
 * The host's part: parses [args]`[0]` as a project's run.json, prints its tasks, then launches the task
 * named [args]`[1]` (its dependencies first) and prints its output and the status of each step.
 */
suspend fun runExample(args: List<String>, out: PrintStream = System.out): Int {
  bootHost()
  val runJson = File(args[0])
  // Both entities are created in one change, so the parser sees the document already marked as a
  // run configuration; the change returns the document for the wait below.
  val document = change {
    val document = DocumentEntity.new {
      it[DocumentEntity.textAttr] = Text.fromString(runJson.readText())
      // The wait below accepts only configurations parsed at this timestamp, that is, from the
      // text set here.
      it[DocumentEntity.timestampAttr] = 1L
    }
    RunConfigDocumentEntity.new { it[RunConfigDocumentEntity.documentAttr] = document }
    document
  }
  val configurations = waitForNotNull {
    entity(RunJsonConfigurationsEntity.documentAttr, document)
      ?.takeIf { it[RunJsonConfigurationsEntity.parsedDocumentTimestampAttr] == 1L }
  }
  val tasks = entities(RunJsonTaskEntity.ownerAttr, configurations).sortedBy { it[RunJsonTaskEntity.textRangeAttr]!!.start }
  // An empty list means the name, type and dependencies all parsed; any message here later blocks
  // the launch.
  fun errors(task: RunJsonTaskEntity) = listOfNotNull(task[RunJsonTaskEntity.nameAttr]!!.errorOrNull, task[RunJsonTaskEntity.typeAttr]!!.errorOrNull,
                                                      task[RunJsonTaskEntity.dependenciesAttr]!!.errorOrNull).map { it.message }
  for (task in tasks) {
    val type = task[RunJsonTaskEntity.typeAttr]!!
    // E.g. a task with id build, type command and no errors prints build, two spaces, command; an
    // unparsed type prints ?, and each error adds two spaces, error: and its message.
    out.println("${task[RunJsonTaskEntity.taskDescriptorAttr]!!.id}  ${type.valueOrNull?.id ?: "?"}${errors(task).joinToString("") { "  error: $it" }}")
  }
  // Without a task name only the listing is done, with exit code 0.
  val taskName = args.getOrNull(1) ?: return 0
  val byDescriptor = tasks.associateBy { it[RunJsonTaskEntity.taskDescriptorAttr]!! }
  val target = byDescriptor[TaskDescriptor(taskName)] ?: run {
    out.println("Unknown task: $taskName")
    return 2
  }
  val steps = mutableListOf<RunJsonTaskEntity>()
  // Post-order walk: dependencies are added before the task, and a task already in steps is
  // skipped, so a shared dependency runs once; dependencies naming no known task are ignored. E.g.
  // a depends on b and c, and c depends on b: steps become b, c, a.
  fun collect(task: RunJsonTaskEntity) {
    if (task in steps) return
    task[RunJsonTaskEntity.dependenciesAttr]!!.valueOrNull?.forEach { byDescriptor[it]?.let(::collect) }
    steps.add(task)
  }
  collect(target)
  // If any collected step has errors, nothing is launched and the exit code is 1.
  steps.firstOrNull { errors(it).isNotEmpty() }?.let {
    out.println("Not launched: ${it[RunJsonTaskEntity.taskDescriptorAttr]!!.id} has errors")
    return 1
  }

  val launchUid = UID.random()
  val strategy = SerializableLaunchStrategy.Sequentially(steps.map { it.launchDescription(runJson.absoluteFile.parentFile) })
  // Started before the launch so no output is missed: it waits for the output state entity of this
  // launch uid, attaches to its pty output and prints each history line.
  val outputPrinter = findPluginScope(RunWorkspacePlugin).launch {
    val state = waitForNotNull {
      EntityWithLazyLaunchEntityRef.byLaunchId(launchUid).filterIsInstance<PtyOutputStateEntity<*>>().firstOrNull()
    }
    each(AttachApiV2).first().api.attach(state.ptyOutput.id, emptyFlow(), -1).collect { commands ->
      commands.filterIsInstance<PtyCommand.AppendHistory>().forEach { out.println(it.line.text()) }
    }
  }
  each(LauncherApi).first().api.launch(launchUid, strategy)
  // Done only when the launch entity exists and every one of its steps has a terminal status.
  waitFor { LaunchEntity.byLaunchUid(launchUid)?.steps?.all { it.status.isTerminal } == true }
  // Output still in flight after the last status change gets half a second to be printed before
  // the printer is cancelled.
  delay(500)
  outputPrinter.cancel()
  // Statuses are keyed by task id and printed in step order; the exit code is 0 only when every
  // status equals succeed.
  val statuses = LaunchEntity.byLaunchUid(launchUid)!!.steps.associate { it.taskIdentifier.id to it.status }
  steps.forEach { out.println("${it[RunJsonTaskEntity.taskDescriptorAttr]!!.id}: ${statuses[it[RunJsonTaskEntity.taskDescriptorAttr]!!.id]}") }
  return if (statuses.values.all { it == fleet.common.run.api.RunNodeStatus.succeed }) 0 else 1
}

/** A `command` task runs its program through the command-line launcher in the run.json's folder. */
private fun RunJsonTaskEntity.launchDescription(projectDir: File): SerializableTaskLaunchDescription {
  val properties: JsonObject = this[RunJsonTaskEntity.taskAttr]!!
  val json = Json { ignoreUnknownKeys = true }
  // getValue throws when program is missing, while args and environment default to empty.
  val program = json.decodeFromJsonElement(String.serializer(), properties.getValue("program"))
  val args = properties["args"]?.let { json.decodeFromJsonElement(ListSerializer(String.serializer()), it) } ?: emptyList()
  val environment = properties["environment"]?.let { json.decodeFromJsonElement(MapSerializer(String.serializer(), String.serializer()), it) } ?: emptyMap()
  val workingDir = FileAddress(LOCAL_HOST_ID, ProtocolPath(projectDir.path))
  // Program and arguments go into the command-line launcher's params; the working directory and
  // environment go into the CLI modifier.
  return SerializableTaskLaunchDescription(
    taskId = TaskIdentifier(this[RunJsonTaskEntity.taskDescriptorAttr]!!.id),
    launcherId = commandLineLauncherID.id,
    params = Json.encodeToJsonElement(commandLineLauncherID.serializer, CommandLineParams(program, args)),
    launcherModifiers = listOf(SerializableLauncherModifier(
      cliTaskLauncherModifier.kind,
      Json.encodeToJsonElement(cliTaskLauncherModifier.serializer, CliTaskLauncherParams(workingDir, environment)),
    )),
  )
}

fun main(args: Array<String>) {
  exitProcess(runBlocking { runExample(args.toList()) })
}
