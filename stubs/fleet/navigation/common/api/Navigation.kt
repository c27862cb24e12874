// Stand-in for the host platform's navigation API: pty outputs and the view locations that show them.
package fleet.navigation.common.api

import fleet.util.UID
import kotlinx.serialization.Serializable

/** One shared pty output area. */
@Serializable
data class PtyOutput(val id: UID)

typealias PtyOutputFlavor = String

/** A view location that shows a pty output of some flavor. */
interface PtyOutputViewLocation {
  val flavor: PtyOutputFlavor?
}

@Serializable
data class PtyOutputLocation(
  val id: UID,
  override val flavor: PtyOutputFlavor? = null,
  val view: String? = null,
) : PtyOutputViewLocation

/** Where to show a view: the view type [id] and its [location]. */
data class ViewLocation<T>(val id: String, val location: T)

const val ptyOutputTypeId: String = "ptyOutput"

const val terminalViewTypeId: String = "terminal"

@Serializable
sealed class TerminalLocation : PtyOutputViewLocation {
  override val flavor: PtyOutputFlavor? get() = null

  @Serializable
  data class PtyRef(val ptyOutput: PtyOutput, val second: String? = null) : TerminalLocation()
}

/** A terminal profile. */
@Serializable
data class Profile(val name: String)
