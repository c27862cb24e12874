/*
 * Before the next launcher runs, makes sure every artifact listed by the modifier is present on
 * the host that owns the task's working directory, and shows progress in a PTY output. For each
 * entry it decides whether an update is needed: unzip entries look for a "dependency.version"
 * marker, other entries use the cache flag. updateDependency then streams the download, prints its
 * size, optionally unpacks the archive and deletes it, sets executable bits on non-Windows hosts,
 * and writes the marker as its last step. A failing entry is printed to stderr and logged, the
 * loop moves on, and the launch still continues.
 */
package fleet.workspace.run.api.v2.internal

import fleet.api.Checksum
import fleet.api.DownloadResult
import fleet.api.ExtractResult
import fleet.api.ExtractionMode
import fleet.api.ProtocolPath
import fleet.api.createFile
import fleet.api.exists
import fleet.api.isWindows
import fleet.api.unwrap
import fleet.common.run.api.v2.TaskLauncherId
import fleet.common.run.api.v2.cliTaskLauncherModifier
import fleet.common.run.api.v2.internal.DownloadArtifacts
import fleet.common.run.api.v2.internal.downloadArtifactsLauncherModifier
import fleet.common.topology.Host
import fleet.kernel.plugins.ContributionScope
import fleet.kernel.rete.first
import fleet.rpc.core.RpcException
import fleet.rpc.core.message
import fleet.util.async.catching
import fleet.util.logging.KLogger
import fleet.util.logging.KLoggers
import fleet.workspace.run.api.v2.PtyOutputScope
import fleet.workspace.run.api.v2.launcherModifier
import fleet.workspace.run.api.v2.withPTYOutput
import java.net.ConnectException
import kotlin.properties.Delegates
import kotlinx.coroutines.coroutineScope

internal object DownloadModifier {
  val logger: KLogger = KLoggers.logger(DownloadModifier::class)
}

fun <L> ContributionScope.downloadArtifactsModifier(id: TaskLauncherId<L>) {
  launcherModifier(id, downloadArtifactsLauncherModifier) { params, modifier, nextLauncher ->
    val configuration = params[cliTaskLauncherModifier]!!
    val taskRoot = configuration.workingDir
    // Every fetch, file check and extraction below goes through this single host, resolved from
    // the working directory's hostId.
    val host = Host.query(taskRoot.hostId).first()
    withPTYOutput {
      withPrinter { printer ->
        for (downloadEntry in modifier.artifacts) {
          val cacheInfo = host.download.fetchCacheInfo(downloadEntry.uri)
          // "dependency.version" is only written once an update has completed
          val needToDownload = if (downloadEntry.unzip) {
            // The marker sits in the parent directory of the cached archive, which is the same
            // place updateDependency writes it.
            val depVersionPath = cacheInfo.path.parent()!!.child("dependency.version")
            !host.fs.exists(depVersionPath)
          }
          else {
            !cacheInfo.isDownloaded
          }
          if (needToDownload) {
            // Failures are caught for each entry, so one broken artifact neither stops the others
            // nor blocks nextLauncher.
            catching {
              updateDependency(downloadEntry, host, printer)
            }.onFailure { e ->
              printer.appendStderr(
                """
              |
              |Download of dependency '${downloadEntry.name}' failed.
              |Caused by: ${when (e) {
                  is RpcException -> message(e.failure).drop(8).dropLast(1)
                  is ConnectException -> e.message ?: "Required address not found. Please check your internet connection"
                  else -> e.message
                }}
              |
            """.trimMargin())
              // Connection errors are logged only as warnings, while every other failure is logged
              // as an error.
              when (e) {
                is ConnectException -> DownloadModifier.logger.warn(e) { "Error during download" }
                else -> DownloadModifier.logger.error(e) { "Error during download" }
              }
            }
          }
        }
      }
    }
    // Reached whatever the outcome of the downloads, because failures were already absorbed above.
    nextLauncher(params)
  }
}

private suspend fun PtyOutputScope<*, *>.updateDependency(downloadEntry: DownloadArtifacts.Entry, host: Host,
                                                          printer: PtyOutputPrinter) = coroutineScope {
  printer.appendStdout("Download ${downloadEntry.name.replace("-", " ")} ")
  // If the flow ends without a Done result, reading path further down throws
  // IllegalStateException.
  var path: ProtocolPath by Delegates.notNull()
  var isFirstDownloadingProgress = true
  // A Failed result raises IllegalStateException through error(), and the caller's catching block
  // receives it.
  host.download.download(downloadEntry.uri, Checksum.NotValidated).collect {
    when (it) {
      is DownloadResult.Done -> {
        path = it.path
      }
      is DownloadResult.Downloading -> {
        when (val progress = it.progress) {
          null -> {
            reportProgress(-1f)
          }
          else -> {
            // The size is printed once, from the first progress event that has a total; for
            // example, 1,048,576 bytes gives 1024 Kb, which is above 512, so it prints "(1.0 Mb)".
            if (isFirstDownloadingProgress) {
              isFirstDownloadingProgress = false
              val totalKb = (progress.total.toFloat() / 1024)
              val size = if (totalKb > 512f) {
                "%.1f Mb".format(totalKb / 1024)
              }
              else {
                "%.1f Kb".format(totalKb)
              }
              printer.appendStdout("($size)\n")
            }
            // The fraction comes from the byte counts; for example, 512 of 2048 bytes reports
            // 0.25.
            reportProgress(progress.downloaded.toFloat() / progress.total)
          }
        }
      }
      is DownloadResult.Failed -> {
        error(it.failure)
      }
    }
  }
  reportProgress(-1f)
  // When no sized progress arrived, the "Download …" line is still open.
  if (isFirstDownloadingProgress) {
    // end the line when no size was printed
    printer.appendStdout("\n")
  }

  val parent = path.parent() ?: throw IllegalArgumentException("No parent for $path")
  val depVersionPath = parent.child("dependency.version")
  val actualPath = if (downloadEntry.unzip) {
    printer.appendStdout("Unpacking...\n")
    val archive = host.archive
    // Strips the last extension only, so "tool.tar.gz" unpacks into "tool.tar".
    val unzippedPath = path.dropExt()
    if (host.fs.exists(unzippedPath)) {
      host.fs.delete(unzippedPath, recursive = true).unwrap()
    }
    val extractionMode = ExtractionMode.CleanTargetDirectoryIfExists
    archive.extract(path, unzippedPath, extractionMode).collect {
      when (it) {
        is ExtractResult.Done -> {
        }
        is ExtractResult.Extracting -> {
          val progress = it.progress
          if (progress != null) {
            reportProgress(progress.extracted.toFloat() / progress.total)
          }
          else {
            reportProgress(-1f)
          }
        }
        is ExtractResult.Failed -> {
          throw RuntimeException(it.failure.toString())
        }
      }
    }

    reportProgress(-1f)
    // The archive is deleted only after extraction finished without a Failed result.
    host.fs.delete(path, recursive = false).unwrap()
    unzippedPath
  }
  else {
    path
  }

  // Executable paths are resolved against the unpacked directory, or against the file itself when
  // the entry is not unzipped.
  if (!host.os.isWindows) {
    downloadEntry.executablePaths.forEach { executablePath ->
      host.fs.setExecutable(actualPath.resolveChild(executablePath), true).unwrap()
    }
  }


  // Written last, so an interrupted update leaves no marker and the next launch downloads the
  // entry again.
  host.fs.createFile(depVersionPath, downloadEntry.version.encodeToByteArray()).unwrap()

  reportProgress(null)
}

/**
 * Precondition: the path has a parent, otherwise the !! throws.
 */
internal fun ProtocolPath.dropExt(): ProtocolPath {
  val parent = parent()!!
  return parent.child(name.dropExt())
}

/**
 * A name with no "." comes back unchanged.
 */
private fun String.dropExt() = substringBeforeLast(".")
