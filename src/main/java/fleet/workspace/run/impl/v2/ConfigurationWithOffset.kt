/*
 * Pairs a JSON configuration object with the text range it was taken from.
 */
package fleet.workspace.run.impl.v2

import andel.text.TextRange
import kotlinx.serialization.json.JsonObject

internal data class ConfigurationWithOffset(val configuration: JsonObject, val textRange: TextRange)
