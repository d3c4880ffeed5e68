// The start: does the IDE's part, importing the Maven project in args[0] and calling each extension in plugin.xml.
package example

import com.intellij.execution.configurations.JavaParameters
import com.intellij.openapi.project.Project
import org.jetbrains.idea.maven.execution.MavenRemoteConnectionCreator
import org.jetbrains.idea.maven.execution.MavenRunConfiguration
import org.jetbrains.idea.maven.execution.MavenRunnerParameters
import org.jetbrains.idea.maven.importing.MavenWorkspaceConfigurator
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager
import java.io.File

/**
 * Takes the project directory as args[0] and treats every later argument as a Maven goal, which
 * goes both to the run configuration and into the program parameters.
 */
fun main(args: Array<String>) {
  val directory = File(args[0]).absolutePath
  val goals = args.drop(1)
  val project = Project()
  val mavenProject = MavenProject(File(directory, "pom.xml"))
  // Registering the project matters because the stub's MavenProjectsManager.findModule returns a
  // Module only for projects in this list.
  MavenProjectsManager.getInstance(project).projects.add(mavenProject)
  val pluginXml = Thread.currentThread().contextClassLoader.getResource("META-INF/plugin.xml")!!.readText()
  // Extension classes are found by a plain regex over every implementation attribute in
  // plugin.xml, so each one needs a no-argument constructor.
  for (name in Regex("implementation=\"([^\"]+)\"").findAll(pluginXml).map { it.groupValues[1] }) {
    when (val extension = Class.forName(name).getDeclaredConstructor().newInstance()) {
      is MavenWorkspaceConfigurator -> extension.getAdditionalFolders(MavenWorkspaceConfigurator.FoldersContext(mavenProject))
        .forEach { println("folder: ${it.type} ${it.path}") }
      is MavenRemoteConnectionCreator -> {
        val configuration = MavenRunConfiguration(project, MavenRunnerParameters(directory, goals))
        // The creator may edit these parameters in place, which is why they are printed after the
        // call.
        val parameters = JavaParameters().apply { programParametersList.addAll(goals) }
        val connection = extension.createRemoteConnection(parameters, configuration)
        println("debug: $connection mvn ${parameters.programParametersList.parametersString}")
        // Prints null when the creator returns no wrapper for the goals.
        println("script: " + extension.createRemoteConnectionForScript(configuration)?.let { "${it.connection} ${it.argument()}" })
      }
    }
  }
}
