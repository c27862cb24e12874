/*
 * Declares a singleton data object marker whose toString yields its own name.
 */
package fleet.workspace.run.impl

data object WorkerAlreadyAborted
