/*
 * Runs download run tasks. The launcher decodes the task, creates a run node with a standard
 * output entity and returns at once, while the download continues in the plug-in's scope. Two
 * channels carry the download's progress and text into forwarding coroutines, which update the
 * node's progress entity and append whole lines to stdout. The node's final status is set only
 * after both channels are drained.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.EntityType

import fleet.api.FileAddress
import fleet.common.run.api.jsonIgnoreUnknownKeys
import fleet.common.run.api.output.ProgressOutputEntity
import fleet.common.run.api.output.progressOutputEntity
import fleet.common.topology.Host
import fleet.common.topology.LOCAL_HOST_ID
import fleet.kernel.change
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.plugins.findPluginScope
import fleet.protocol.run.DownloadRunTask
import fleet.protocol.run.RunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.RunOutput
import fleet.workspace.run.api.RunTaskLauncher
import fleet.workspace.run.api.StandardOutputEntity
import fleet.workspace.run.api.appendStderr
import fleet.workspace.run.api.appendStdout
import fleet.workspace.run.api.standardOutputEntity
import fleet.workspace.run.impl.RunWorkspacePlugin

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

object DownloadLauncher {
  fun toBlob(s: String): Blob = Blob(s.encodeToByteArray())

  @JvmName("stringToBlob")
  fun String.toBlob(): Blob = toBlob(this)

  internal suspend fun updateDependency(
    task: DownloadRunTask,
    workingDir: FileAddress?,
    progressChannel: SendChannel<Float?>,
    output: SendChannel<Blob>,
  ) {
    // A null working directory means the local host; an unknown host fails with
    // IllegalArgumentException.
    val host = requireNotNull(Host.lookup(workingDir?.hostId ?: LOCAL_HOST_ID)) { "Unknown host of $workingDir" }
    downloadLauncherUpdateDependency(host, task, progressChannel, output, host.fs)
  }
}

/**
 * The launcher of download run tasks: the node shows the download's progress and messages, and ends succeeded, or
 * finished with the error printed, or aborted when cancelled.
 */
internal data class DownloadRunTaskLauncher(override val eid: EID) : RunTaskLauncher {
  companion object : EntityType<DownloadRunTaskLauncher>(DownloadRunTaskLauncher::class, ::DownloadRunTaskLauncher, RunTaskLauncher)

  override suspend fun launch(runTask: RunTask): RunOutput {
    val task = jsonIgnoreUnknownKeys.value.decodeFromJsonElement(DownloadRunTask.serializer(), runTask.task)
    /**
     * The node and its standard output entity are created in one change, so the requirement on the
     * next line holds.
     */
    val node = change { RunEntityCreator(runTask)(this).also { StandardOutputEntity(it) } }
    val output = requireNotNull(node.standardOutputEntity)
    /**
     * Runs in the plug-in's scope rather than the caller's, so launch returns the node while the
     * download goes on.
     */
    findPluginScope(RunWorkspacePlugin).launch {
      // Unlimited channels, so sending progress or text never suspends the download.
      val progress = Channel<Float?>(Channel.UNLIMITED)
      val messages = Channel<Blob>(Channel.UNLIMITED)
      val forwarding = launch {
        launch {
          // A null ratio deletes the progress entity; any other ratio is set on it, if the node
          // has one.
          for (ratio in progress) change { node.progressOutputEntity?.let { if (ratio == null) delete(it) else it[ProgressOutputEntity.ratioAttr] = ratio } }
        }
        // Messages are parts of lines: each whole line is appended, with its end, once its end has come.
        val text = StringBuilder()
        for (message in messages) {
          text.append(message.bytes.decodeToString())
          // E.g. fragments "ab\ncd" then "e\n": the first appends "ab\n" and keeps "cd", the
          // second makes "cde\n" and appends it.
          val end = text.lastIndexOf("\n")
          if (end >= 0) {
            output.appendStdout(text.substring(0, end + 1))
            text.delete(0, end + 1)
          }
        }
        // Text left without a line end when the channel closes is appended with one added.
        if (text.isNotEmpty()) output.appendStdout("$text\n")
      }
      val failure = try {
        // This text has no line end, so it stays buffered until a later message brings one.
        messages.send(DownloadLauncher.toBlob("Download ${task.uri.substringAfterLast('/')} "))
        DownloadLauncher.launchDownload(task, runTask.workingDir, progress, messages)
        null
      }
      catch (e: CancellationException) {
        // NonCancellable lets the progress removal and aborted status be written even though the
        // coroutine is cancelled; the cancellation is then rethrown.
        withContext(NonCancellable) { change { node.progressOutputEntity?.let { delete(it) }; SetAbortedStatusIfExists(node)(this) } }
        throw e
      }
      catch (e: Exception) {
        // Other failures are kept rather than thrown, so the channels below are still closed and
        // the output flushed before the status is set.
        e
      }
      progress.send(null)
      progress.close()
      messages.close()
      // Joining after closing both channels ensures all output is appended before the final status
      // is written.
      forwarding.join()
      if (failure == null) {
        change(SetSucceededStatus(node))
      }
      else {
        output.appendStderr("Download of dependency '${task.uri}' failed: ${failure.message}\n")
        change(SetFinishedStatusIfExists(node))
      }
    }
    return RunOutput(node)
  }
}

/**
 * Registers the launcher under DownloadRunTask.TYPE, the key that launchers are looked up by.
 */
internal fun ContributionScope.createDownloadLauncher() {
  new(DownloadRunTaskLauncher) {
    it[RunTaskLauncher.TypeAttr] = DownloadRunTask.TYPE
  }
}
