// Stand-in for the IDE's Maven run configuration and its remote connection extension point.
package org.jetbrains.idea.maven.execution

import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.ParametersList
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.openapi.project.Project
import org.jetbrains.idea.maven.execution.run.MavenRemoteConnectionWrapper
import java.net.ServerSocket

class MavenRunConfiguration(val project: Project, val runnerParameters: MavenRunnerParameters)

/**
 * Unlike the IDE's parameters, which are mutable and carry further settings such as profiles, this
 * stub holds only a working directory and goals fixed at construction.
 */
class MavenRunnerParameters(val workingDirPath: String, val goals: List<String>)

abstract class MavenRemoteConnectionCreator {
  abstract fun createRemoteConnection(javaParameters: JavaParameters, runConfiguration: MavenRunConfiguration): RemoteConnection?
  abstract fun createRemoteConnectionForScript(runConfiguration: MavenRunConfiguration): MavenRemoteConnectionWrapper?

  protected fun createConnection(project: Project, parameters: JavaParameters): RemoteConnection {
    val port = ServerSocket(0).use { it.localPort }
    parameters.vmParametersList.add("-agentlib:jdwp=transport=dt_socket,server=n,suspend=y,address=localhost:$port")
    return RemoteConnection(true, "localhost", port.toString(), true)
  }
}

object MavenApplicationConfigurationExecutionEnvironmentProvider {
  fun patchVmParameters(parameters: ParametersList) = parameters.list
}
