/*
 * Attaches a PTY output subscriber to its standard output entity, if it has one, by streaming that
 * entity's history as batched lists of PtyCommand. When there is no such entity, attach returns
 * null.
 */
package fleet.workspace.run.api

import fleet.common.run.api.PtyCommand
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.kernel.withEntities
import fleet.workspace.run.impl.OutputAttacher
import fleet.workspace.run.impl.pty.sendCommandsWithBatching

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.channelFlow

@Suppress("DEPRECATION")
object StandardOutputAttacher : OutputAttacher {
  override suspend fun attach(
    ptyOutputSubscriberEntity: PtyOutputSubscriberEntity,
    stdin: Flow<StdinCommand>,
    lastTimestamp: Long,
  ): Flow<List<PtyCommand>>? {
    val standardOutputEntity = ptyOutputSubscriberEntity.standardOutputEntity
    // A null result means this subscriber has no standard output entity to replay.
    return if (standardOutputEntity != null) {
      channelFlow {
        // channelFlow is cold, so this block runs only when the returned flow is collected, and
        // once for each collector.
        withEntities(standardOutputEntity) {
          sendCommandsWithBatching(
            lastSeenHistoryTimestamp = lastTimestamp,
            lastSentUpdateScreen = MutableStateFlow(Long.MAX_VALUE),
            producerScope = this@channelFlow,
            history = standardOutputEntity.historyFlow
          )
        }
      }
    }
    else null
  }
}
