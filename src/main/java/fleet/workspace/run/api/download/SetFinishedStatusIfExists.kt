/*
 * A database change that marks a download run node finished with ExitStatus.Other as its exit
 * status, skipped when the entity no longer exists.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

import fleet.api.ExitStatus
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus

internal class SetFinishedStatusIfExists(private val downloadRunEntity: RunNodeEntity) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    if (downloadRunEntity.exists()) {
      with(change) {
        downloadRunEntity[RunNodeEntity.statusAttr] = RunNodeStatus.Finished(ExitStatus.Other)
      }
    }
  }
}
