/*
 * Contract for attaching a PTY output subscriber: stdin commands go in, batches of PTY commands
 * come out, or null.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.PtyCommand
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity

import kotlinx.coroutines.flow.Flow

interface OutputAttacher {
  suspend fun attach(ptyOutputSubscriberEntity: PtyOutputSubscriberEntity, stdin: Flow<StdinCommand>, lastTimestamp: Long): Flow<List<PtyCommand>>?
}
