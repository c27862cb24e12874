/*
 * Starts a download run task by handing the task, optional working directory and both channels
 * unchanged to updateDependency.
 */
package fleet.workspace.run.api.download

import fleet.api.FileAddress
import fleet.protocol.run.DownloadRunTask
import fleet.rpc.core.Blob

import kotlinx.coroutines.channels.Channel

internal suspend fun DownloadLauncher.launchDownload(
  task: DownloadRunTask,
  workingDir: FileAddress?,
  progressChannel: Channel<Float?>,
  output: Channel<Blob>,
) {
  updateDependency(task, workingDir, progressChannel, output)
}
