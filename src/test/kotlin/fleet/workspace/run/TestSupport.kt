/*
 * Shared helpers for the tests. pluginTest boots the host under a 60-second limit, and tempDir
 * makes a fresh local directory. task and launch build and submit a serialized launch, and
 * finalStatuses waits for every step to end. historyText pulls out the appended history text. A
 * test launches through these helpers, then reads state back from the entity store.
 */
package fleet.workspace.run

import fleet.api.FileAddress
import fleet.api.ProtocolPath
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.RunNodeStatus
import fleet.common.run.api.isTerminal
import fleet.common.run.api.v2.LaunchEntity
import fleet.common.run.api.v2.TaskIdentifier
import fleet.common.run.api.v2.TaskLauncherModifier
import fleet.common.run.api.v2.internal.LauncherApi
import fleet.common.run.api.v2.internal.SerializableLaunchStrategy
import fleet.common.run.api.v2.internal.SerializableLauncherModifier
import fleet.common.run.api.v2.internal.SerializableTaskLaunchDescription
import fleet.common.topology.LOCAL_HOST_ID
import fleet.common.topology.each
import fleet.kernel.rete.first
import fleet.kernel.waitForNotNull
import fleet.util.UID
import fleet.workspace.run.example.bootHost
import java.nio.file.Files
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/** Runs [block] against the booted stand-in host with the plug-in loaded. */
fun pluginTest(block: suspend CoroutineScope.() -> Unit) = runBlocking {
  // The limit also bounds every poll and waitFor in a test, since they have none of their own.
  withTimeout(60.seconds) {
    // The host boots before the block runs, so the launcher and attach APIs are registered for it.
    bootHost()
    block()
  }
}

fun tempDir(): FileAddress = FileAddress(LOCAL_HOST_ID, ProtocolPath(Files.createTempDirectory("run-test").toString()))

/**
 * The params are encoded with the given serializer, and each modifier value with that modifier's
 * own serializer. The cast is needed because the modifier's value type is erased.
 */
fun <L> task(id: String, launcherId: String, serializer: KSerializer<L>, params: L, vararg modifiers: Pair<TaskLauncherModifier<*>, Any?>) =
  SerializableTaskLaunchDescription(
    TaskIdentifier(id), launcherId, Json.encodeToJsonElement(serializer, params),
    modifiers.map { (modifier, value) ->
      @Suppress("UNCHECKED_CAST")
      SerializableLauncherModifier(modifier.kind, Json.encodeToJsonElement(modifier.serializer as KSerializer<Any?>, value))
    },
  )

/** Launches [strategy] through the registered LauncherApi and answers the launch uid. */
suspend fun launch(strategy: SerializableLaunchStrategy, launchUid: UID = UID.random()): UID {
  // Submits to the first registered LauncherApi. Returning the uid lets callers look up the launch
  // by it.
  each(LauncherApi).first().api.launch(launchUid, strategy)
  return launchUid
}

/** The final status of each step of the launch, by task id. */
suspend fun finalStatuses(launchUid: UID): Map<String, RunNodeStatus> = waitForNotNull {
  // Null until the launch entity exists and every step is terminal, so waitForNotNull keeps
  // retrying. With associate, a repeated task id keeps its last step.
  LaunchEntity.byLaunchUid(launchUid)?.steps?.takeIf { steps -> steps.all { it.status.isTerminal } }
    ?.associate { it.taskIdentifier.id to it.status }
}

/**
 * Keeps the text of each AppendHistory in arrival order and ignores all other commands.
 */
fun List<PtyCommand>.historyText(): List<String> = filterIsInstance<PtyCommand.AppendHistory>().map { it.line.text() }
