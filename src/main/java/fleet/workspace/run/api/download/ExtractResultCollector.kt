/*
 * Maps extraction results onto a progress channel as written/size ratios, or -1 when no progress
 * is known, and fails collection on a failed result.
 */
package fleet.workspace.run.api.download

import fleet.api.ExtractResult

import kotlinx.coroutines.channels.SendChannel
import kotlinx.coroutines.flow.FlowCollector

internal class ExtractResultCollector(
  private val progressChannel: SendChannel<Float>,
) : FlowCollector<ExtractResult> {
  override suspend fun emit(value: ExtractResult) {
    when (value) {
      is ExtractResult.Done -> Unit
      is ExtractResult.Failed -> throw RuntimeException("${value.failure}")
      is ExtractResult.Extracting -> {
        val extractProgress = value.progress?.let { (written, size) -> written.toFloat() / size }
        progressChannel.trySend(extractProgress ?: -1f)
      }
    }
  }
}
