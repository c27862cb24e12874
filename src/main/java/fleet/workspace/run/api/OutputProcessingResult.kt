/*
 * Pairs new run output with an optional output completion job.
 */
package fleet.workspace.run.api

import kotlinx.coroutines.Job

@Deprecated(message = "Legacy run api.")
data class OutputProcessingResult(val newOutput: RunOutput, val completionJob: Job? = null)
