/*
 * Marks a download run node succeeded inside a database change; unlike the aborted and finished
 * setters, it does not check first that the entity exists.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunNodeStatus

internal class SetSucceededStatus(private val downloadRunEntity: RunNodeEntity) : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    with(change) {
      downloadRunEntity[RunNodeEntity.statusAttr] = RunNodeStatus.succeed
    }
  }
}
