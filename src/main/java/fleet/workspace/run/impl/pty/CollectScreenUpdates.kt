package fleet.workspace.run.impl.pty

import fleet.common.run.api.PtyCommand
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

// Never returns: collecting a shared flow only ends by cancellation
internal suspend inline fun collectScreenUpdates(
  screenFlow: MutableSharedFlow<PtyCommand.UpdateScreen>,
  producerScope: ProducerScope<List<PtyCommand>>,
  lastSentUpdateScreen: MutableStateFlow<TimeStamp>,
): Nothing = screenFlow.collect(UpdateScreenCollector(producerScope, lastSentUpdateScreen))
