/*
 * Streams PTY output batches for the run entity that a UID resolves to, and forwards the caller's
 * stdin into that output. The public attach waits for the entity, calls the private attach inside
 * an entity scope and relays each batch. A sequential node is split into its child nodes, each
 * attached recursively and merged. Any other entity goes to the registered output attachers, tried
 * from the highest priority down.
 */
package fleet.workspace.run.impl

import fleet.common.run.api.AttachApi
import fleet.common.run.api.PtyCommand
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.SequentialRunNodeEntity
import fleet.common.run.api.StdinCommand
import fleet.common.run.api.isAborted
import fleet.common.run.api.output.PtyOutputSubscriberEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.byUidOrNull
import fleet.kernel.deprecatedUid
import fleet.kernel.tryWithEntities
import fleet.kernel.waitForNotNullWithTimeout
import fleet.kernel.withEntities
import fleet.kernel.rete.collect
import fleet.kernel.rete.query
import fleet.util.UID
import fleet.util.async.catching
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.receiveAsFlow
import fleet.util.channels.use
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.flatMapMerge

internal class AttachApiImpl(private val pluginScope: PluginScope) : AttachApi {

    override suspend fun attach(
        entityWithOutput: UID,
        stdin: Flow<StdinCommand>,
        lastTimestamp: Long
    ): Flow<List<PtyCommand>> = channelFlow {
        // Waits up to 3000 ms for the UID to resolve. A resolved entity of another type fails the
        // cast instead of returning null.
        val outputHolderEntity: PtyOutputSubscriberEntity = waitForNotNullWithTimeout(3000L) { entityWithOutput.byUidOrNull() as PtyOutputSubscriberEntity? }
        tryWithEntities(outputHolderEntity) {
            val flow = attach(outputHolderEntity,
                              // stdin is forwarded within a scope that keeps outputHolderEntity accessible
                              receiveAsFlowStdin(outputHolderEntity, stdin), lastTimestamp)
            flow.collect(this@channelFlow::send)
            // Once output ends, cancels the coroutines still running in this context, such as the
            // stdin forwarder. Without this, that forwarder could keep the enclosing flow from
            // completing.
            coroutineContext.cancelChildren()
        }
    }

    fun CoroutineScope.receiveAsFlowStdin(outputHolderEntity: PtyOutputSubscriberEntity, stdin: Flow<StdinCommand>): Flow<StdinCommand> {
        val channel = Channel<StdinCommand>()
        // Stdin is collected in the attaching scope, so the forwarding coroutine ends with the
        // attached flow. The use block closes the channel when stdin ends or fails, which ends
        // the receiving flow.
        launch {
            catching {
                channel.use {
                    withEntities(outputHolderEntity) {
                        stdin.collect {
                            channel.send(it)
                        }
                    }
                }
            }
        }
        // receiveAsFlow drains one shared channel, so when several child nodes collect this flow,
        // each stdin command reaches only one of them.
        return channel.receiveAsFlow()
    }


    private suspend fun attach(
      ptyOutputSubscriberEntity: PtyOutputSubscriberEntity,
      stdin: Flow<StdinCommand>,
      lastTimestamp: Long,
    ): Flow<List<PtyCommand>> {
        when (ptyOutputSubscriberEntity) {
            is SequentialRunNodeEntity -> return channelFlow<RunNodeEntity> {
              // Holds the UIDs already sent, so a later query result only sends new nodes. For
              // example, after {a, b} comes {a, b, c}, and only c is sent, so no node is attached
              // twice.
              val attached = mutableSetOf<UID>()

              // emit each node of the sequence once, ordered, as nodes show up
              query { ptyOutputSubscriberEntity.nodes.toSet() }.collect { nodes ->
                nodes.filter { deprecatedUid(it) !in attached }
                  .sortedBy { it.order }
                  .forEach { node ->
                    send(node)
                    attached += deprecatedUid(node)
                  }
              }
            }.flatMapMerge { node ->
                attach(node, stdin, lastTimestamp)
            }

            else -> {}
        }

        // firstNotNullOfOrNull stops at the first attacher returning a flow. Attachers with
        // priorities 10, 5 and 0 are tried in that order.
        val attachers = OutputAttacherEntity.all().sortedByDescending { it.priority }

        return attachers.firstNotNullOfOrNull {
            it.attacher.attach(ptyOutputSubscriberEntity, stdin, lastTimestamp)
        } ?: if (ptyOutputSubscriberEntity is RunNodeEntity && ptyOutputSubscriberEntity.status.isAborted()) {
            // aborted node has no output to attach to, return an empty flow
            emptyFlow()
        } else {
            // Throws IllegalStateException, which fails the output flow for the caller.
            error("no output attached to $ptyOutputSubscriberEntity")
        }
    }


}
