/*
 * Declares a rhizomedb mixin that gives an entity a required reference to a
 * PtyOutputSubscriberEntity and two required transient MutableSharedFlow attributes, one for
 * screen updates and one for any PtyCommand. Each property getter reads its attribute through
 * getRequired, and the attribute definitions live in the companion object.
 */
package fleet.workspace.run.api

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.RefFlags
import com.jetbrains.rhizomedb.getRequired

import fleet.common.run.api.PtyCommand
import fleet.common.run.api.output.PtyOutputSubscriberEntity

import kotlinx.coroutines.flow.MutableSharedFlow

interface TerminalOutputEntity : Entity {

  val ptyOutputSubscriberEntity: PtyOutputSubscriberEntity
    get() = getRequired(ptyOutputSubscriberEntityAttr)

  val screenFlow: MutableSharedFlow<PtyCommand.UpdateScreen>
    get() = getRequired(screenFlowAttr)

  val commandsFlow: MutableSharedFlow<PtyCommand>
    get() = getRequired(commandsFlowAttr)

  companion object : Mixin<TerminalOutputEntity>(TerminalOutputEntity::class) {
    val ptyOutputSubscriberEntityAttr: Required<PtyOutputSubscriberEntity> = requiredRef<PtyOutputSubscriberEntity>("ptyOutputSubscriber", RefFlags.CASCADE_DELETE_BY)

    // The flows are live in-memory objects, so they are stored as transient attributes rather than
    // as serialized values.
    val screenFlowAttr = requiredTransient<MutableSharedFlow<PtyCommand.UpdateScreen>>("screenFlow")
    val commandsFlowAttr = requiredTransient<MutableSharedFlow<PtyCommand>>("commandsFlow")
  }
}
