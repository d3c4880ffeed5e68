// Stand-in for the IDE's holder of a debugger connection and the argument that a Maven script gets.
package org.jetbrains.idea.maven.execution.run

import com.intellij.execution.configurations.RemoteConnection

class MavenRemoteConnectionWrapper(val connection: RemoteConnection, val argument: () -> String)
