/*
 * A database entity pairing a PtyOutput with a mutable run status; reading or assigning status
 * goes through StatusAttr.
 */
package fleet.workspace.run.api.pty

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Indexing

import fleet.common.run.api.RunNodeStatus
import fleet.navigation.common.api.PtyOutput

internal data class SharedPtyExecEntity(override val eid: Int) : Entity {
  companion object : EntityType<SharedPtyExecEntity>(SharedPtyExecEntity::class, ::SharedPtyExecEntity) {
    /**
     * UNIQUE indexing allows at most one entity of this type per PtyOutput value.
     */
    val PtyOutputAttr =
      requiredValue("ptyOutput", PtyOutput.serializer(), Indexing.UNIQUE)

    val StatusAttr =
      requiredValue("status", RunNodeStatus.serializer())
  }

  var status: RunNodeStatus by StatusAttr
}
