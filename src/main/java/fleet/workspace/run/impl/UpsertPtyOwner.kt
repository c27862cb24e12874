/*
 * Inserts or updates the terminal owner record keyed by the run node, setting the owner user and
 * the terminal size and resetting the clear timestamp to zero.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.impl.PtyOwnerEntity
import fleet.common.user.UserEntity
import fleet.kernel.SharedChangeScope

internal class UpsertPtyOwner(
  private val node: RunNodeEntity,
  private val owner: UserEntity,
  private val rows: Int,
  private val columns: Int,
) : (SharedChangeScope) -> Unit {
  override fun invoke(shared: SharedChangeScope) {
    // The pty attribute and the node form the lookup key, so a later call for the same node
    // updates the existing record instead of adding one.
    shared.upsert(
      PtyOwnerEntity,
      PtyOwnerEntity.ptyAttr,
      node) {
      it[PtyOwnerEntity.ownerAttr] = owner
      it[PtyOwnerEntity.rowsAttr] = rows
      it[PtyOwnerEntity.columnsAttr] = columns
      // This is reset on every call, including updates.
      it[PtyOwnerEntity.clearTimestampAttr] = 0L
    }
  }
}
