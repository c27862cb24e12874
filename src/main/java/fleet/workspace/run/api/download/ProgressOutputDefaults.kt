/*
 * Builds a change-scope action that creates a progress output entity starting at ratio 0,
 * subscribed to the given run node.
 */
package fleet.workspace.run.api.download

import com.jetbrains.rhizomedb.ChangeScope

import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.output.ProgressOutputEntity

internal class ProgressOutputDefaults(
  private val runEntity: RunNodeEntity
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.new(ProgressOutputEntity) {
      it[ProgressOutputEntity.ratioAttr] = 0.0F
      it[ProgressOutputEntity.ptyOutputSubscriberEntityAttr] = runEntity
    }
  }
}
