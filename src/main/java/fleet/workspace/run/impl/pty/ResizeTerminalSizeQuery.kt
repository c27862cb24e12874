/*
 * Reports the columns-to-rows size of the first PTY owner linked to a subscriber, or null when
 * none is linked.
 */
package fleet.workspace.run.impl.pty

import com.jetbrains.rhizomedb.entities
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.common.run.impl.PtyOwnerEntity

internal class ResizeTerminalSizeQuery(private val parent: PtyOutputSubscriberEntity) : () -> Pair<Int, Int>? {
  override fun invoke(): Pair<Int, Int>? = entities(PtyOwnerEntity.ptyAttr, parent)
    .toList()
    .map { entity -> entity.columns to entity.rows }
    .firstOrNull()
}
