/*
 * Records a user as the owner of a run node's terminal, together with its row and column size, by
 * running UpsertPtyOwner in the shared change scope.
 */
package fleet.workspace.run.impl

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.run.api.RunNodeEntity
import fleet.common.user.UserEntity
import fleet.kernel.shared

internal class PropagateTerminalOwner(
  private val node: RunNodeEntity,
  private val owner: UserEntity,
  private val rows: Int,
  private val columns: Int,
) : (ChangeScope) -> Unit {

  override fun invoke(change: ChangeScope) {
    change.shared(UpsertPtyOwner(node, owner, rows, columns))
  }
}
