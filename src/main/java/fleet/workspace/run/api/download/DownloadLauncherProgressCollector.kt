/*
 * Turns download results into progress ratios on a channel, plus a one-time size message, and
 * hands the finished path to a caller-supplied setter. The inited getter and setter are state
 * shared with the caller, so the size line is sent once across emits.
 */
package fleet.workspace.run.api.download

import fleet.api.DownloadResult
import fleet.api.ProtocolPath
import fleet.rpc.core.Blob

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class DownloadLauncherProgressCollector(
  private val progressChannel: SendChannel<Float>,
  private val path: () -> ProtocolPath,
  private val setPath: (ProtocolPath) -> Unit,
  private val inited: () -> Boolean,
  private val setInited: (Boolean) -> Unit,
  private val messageChannel: SendChannel<Blob>,
) : FlowCollector<DownloadResult> {
  override suspend fun emit(value: DownloadResult) {
    when (value) {
      is DownloadResult.Done -> {
        // Stores the downloaded path through the caller's setter
        setPath(value.path)
      }
      is DownloadResult.Downloading -> {
        val downloadProgress = value.progress?.let { (bytesReceived, size) ->
          if (!inited()) {
            setInited(true)
            // For example, 2097152 bytes gives 2048 Kb, which is above 512, so the message reads
            // "2.0 Mb".
            val sizeKb = size / 1024f
            val sizeSuffix = if (sizeKb > 512f) "%.1f Mb".format(sizeKb / 1024f) else "%.1f Kb".format(sizeKb)
            // trySend never suspends, and its result is ignored.
            messageChannel.trySend(with(DownloadLauncher) { ("($sizeSuffix)\n").toBlob() })
          }
          bytesReceived.toFloat() / size
        }
        // Reports -1 when the result carries no progress pair.
        progressChannel.trySend(downloadProgress ?: -1f)
      }
      is DownloadResult.Failed -> {
        // Throws out of collection, so the collecting flow fails.
        error("${value.failure}")
      }
    }
  }
}
