/*
 * Downloads the task's URI without checksum validation, optionally unpacks the archive beside it,
 * marks the listed paths executable on non-Windows hosts and records task.version in a
 * dependency.version file. The progress collector finds the downloaded path and sets the inited
 * flag through getter and setter lambdas, and both are read only after collection ends. Progress
 * and text go to the two channels, and null on progressChannel comes last.
 */
package fleet.workspace.run.api.download

import fleet.api.ArchiveApi
import fleet.api.Checksum
import fleet.api.ExtractionMode
import fleet.api.ProtocolPath
import fleet.api.createFile
import fleet.api.exists
import fleet.api.isWindows
import fleet.api.unwrap
import fleet.common.topology.Filesystem
import fleet.common.topology.Host
import fleet.protocol.run.DownloadRunTask
import fleet.rpc.core.Blob
import fleet.workspace.run.api.v2.internal.dropExt
import kotlin.properties.Delegates
import kotlinx.coroutines.channels.SendChannel

internal suspend fun downloadLauncherUpdateDependency(
  host: Host,
  task: DownloadRunTask,
  progressChannel: SendChannel<Float?>,
  messageChannel: SendChannel<Blob>,
  fs: Filesystem
) {
  // Reading path before the collector sets it throws IllegalStateException.
  var path by Delegates.notNull<ProtocolPath>()
  var inited = false
  host.download.download(task.uri, Checksum.NotValidated).collect(DownloadLauncherProgressCollector(
    progressChannel = progressChannel,
    path = { path },
    setPath = { path = it },
    inited = { inited },
    setInited = { inited = it },
    messageChannel = messageChannel
  ))

  progressChannel.trySend(-1f)

  if (!inited) {
    messageChannel.trySend(DownloadLauncher.toBlob("\n"))
  }

  // The version file sits beside the original download, so unpacking does not move it.
  val parent = requireNotNull(path.parent()) { "No parent for $path" }
  val versionPath = parent.child("dependency.version")

  var actualPath: ProtocolPath = path

  if (task.unzip) {
    messageChannel.send(DownloadLauncher.toBlob("Unpacking...\n"))
    val unzipService: ArchiveApi = host.archive
    val pathWithoutExt = path.dropExt()
    // Any earlier target is removed recursively before extraction.
    if (fs.exists(pathWithoutExt)) {
      fs.delete(pathWithoutExt, true).unwrap()
    }
    unzipService.extract(
      path,
      pathWithoutExt,
      ExtractionMode.CleanTargetDirectoryIfExists).collect(ExtractResultCollector(progressChannel))
    progressChannel.trySend(-1F)
    fs.delete(path, false).unwrap()
    actualPath = pathWithoutExt
  }

  if (!host.os.isWindows) {
    // These paths are resolved against the unpacked directory when unzip is set.
    task.executablePaths.forEach { executablePath ->
      fs.setExecutable(
        actualPath.resolveChild(executablePath),
        true
      ).unwrap()
    }
  }

  // The version file is written only after all the earlier steps complete.
  fs.createFile(versionPath, task.version.encodeToByteArray()).unwrap()
  progressChannel.send(null)
}
