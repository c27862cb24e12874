package fleet.workspace.run.impl.pty

typealias TimeStamp = Long
