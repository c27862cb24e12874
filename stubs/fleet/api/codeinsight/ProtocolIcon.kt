// Stand-in for the host platform's icon reference, as sent over its protocol.
package fleet.api.codeinsight

import kotlinx.serialization.Serializable

@Serializable
data class ProtocolIcon(val id: String)
