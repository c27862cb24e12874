/*
 * A database change that marks a download run node aborted, but only while its entity still
 * exists, so a removed node is left untouched.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.exists

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus

internal class SetAbortedStatusIfExists(private val downloadRunEntity: RunNodeEntity) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    if (downloadRunEntity.exists()) {
      with(change) {
        downloadRunEntity[RunNodeEntity.statusAttr] = RunNodeStatus.aborted
      }
    }
  }
}
