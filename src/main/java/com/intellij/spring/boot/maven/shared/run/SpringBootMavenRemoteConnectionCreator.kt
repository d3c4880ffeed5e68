/*
 * Sets up a debugger connection to the JVM that a Maven spring-boot:run or spring-boot:start run
 * configuration starts. Both entry points first check the goals, then getConnectionParameters
 * finds the Maven project by working directory and its module, decides whether the app forks, and
 * reads the existing JVM arguments. The inherited createConnection puts debug options into a fresh
 * JavaParameters. createArgsForSpringBoot merges those options with the existing arguments into
 * one -D argument. That argument is either written into the caller's program parameters or built
 * later by the wrapper lambda.
 */
package com.intellij.spring.boot.maven.shared.run

import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.ParametersList
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.openapi.application.runReadActionBlocking
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.IndexNotReadyException
import com.intellij.openapi.project.Project
import com.intellij.spring.boot.library.SpringBootLibraryUtil
import com.intellij.spring.boot.library.SpringBootLibraryUtil.SpringBootVersion.VERSION_2_0_0
import com.intellij.spring.boot.library.SpringBootLibraryUtil.SpringBootVersion.VERSION_2_2_0
import com.intellij.spring.boot.library.SpringBootLibraryUtil.SpringBootVersion.VERSION_3_0_0
import org.jetbrains.idea.maven.execution.MavenApplicationConfigurationExecutionEnvironmentProvider
import org.jetbrains.idea.maven.execution.MavenRemoteConnectionCreator
import org.jetbrains.idea.maven.execution.MavenRunConfiguration
import org.jetbrains.idea.maven.execution.run.MavenRemoteConnectionWrapper
import org.jetbrains.idea.maven.model.MavenPlugin
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager
import java.util.regex.Pattern

class SpringBootMavenRemoteConnectionCreator : MavenRemoteConnectionCreator() {

  /**
   * argsString holds the JVM arguments already configured; argsPrefix is the exact text used to
   * find and rewrite the matching program argument.
   */
  private data class RemoteConnectionParams(
    val jvmArgsPropertyName: String,
    val argsString: String,
  ) {
    val argsPrefix = "-D$jvmArgsPropertyName="
  }

  override fun createRemoteConnectionForScript(runConfiguration: MavenRunConfiguration): MavenRemoteConnectionWrapper? {
    val goals = runConfiguration.runnerParameters.goals
    // Qualified goals match with or without a version, e.g.
    // "org.springframework.boot:spring-boot-maven-plugin:3.1.0:run" matches but "…:repackage" does
    // not.
    if (SPRING_BOOT_GOALS.none { it in goals }
        && goals.none { SPRING_BOOT_MAVEN_PLUGIN_PATTERN.matcher(it).matches() }) {
      return null
    }

    // This list starts empty, so the fork and JVM-argument lookups fall back to the plugin
    // configuration and the project properties.
    val parameters = JavaParameters()
    val params = getConnectionParameters(parameters, runConfiguration) ?: return null
    val connection = createConnection(runConfiguration.project, parameters)
    val args = createArgsForSpringBoot(parameters, params.argsString)
    // The lambda yields e.g. "-Dspring-boot.run.jvmArguments=" followed by the debug options and
    // then the existing arguments.
    return MavenRemoteConnectionWrapper(connection) { params.argsPrefix + args.parametersString }
  }

  override fun createRemoteConnection(javaParameters: JavaParameters, runConfiguration: MavenRunConfiguration): RemoteConnection? {
    val programParametersList = javaParameters.programParametersList
    if (SPRING_BOOT_GOALS.none { it in programParametersList.list }
        && programParametersList.list.none { SPRING_BOOT_MAVEN_PLUGIN_PATTERN.matcher(it).matches() }) {
      return null
    }
    return doCreateRemoteConnection(javaParameters, runConfiguration)
  }

  /**
   * Returns null when no project or module is found, when the app does not fork, or when the
   * plugin configures jvmArguments and no -D argument overrides it.
   */
  private fun getConnectionParameters(javaParameters: JavaParameters, runConfiguration: MavenRunConfiguration): RemoteConnectionParams? {
    val programParametersList = javaParameters.programParametersList
    val mavenProject = findMavenProject(runConfiguration) ?: return null
    val springBootMavenPlugin = mavenProject.plugins.firstOrNull { it.groupId == "org.springframework.boot" && it.artifactId == "spring-boot-maven-plugin" }

    val module = runReadActionBlocking { findModule(mavenProject, runConfiguration.project) } ?: return null
    val jvmArgsPropertyName = runReadActionBlocking { getJvmArgsPropertyName(module) }
    val argsPrefix = "-D${jvmArgsPropertyName}="

    val argsStr = runReadActionBlocking {
      if (!fork(javaParameters, module, mavenProject, springBootMavenPlugin)) return@runReadActionBlocking null
      // An existing -D argument wins over every other source.
      val argsIndex = programParametersList.list.indexOfFirst { it.startsWith(argsPrefix) }
      if (argsIndex != -1) {
        programParametersList[argsIndex].substring(argsPrefix.length)
      } else {
        if (springBootMavenPlugin?.configurationElement?.getChild("jvmArguments")?.value != null) {
          null
        } else {
          // Project property first, then a -D VM property, otherwise an empty string, leaving only
          // the debug options.
          mavenProject.properties[jvmArgsPropertyName]?.toString() ?: javaParameters.vmParametersList.getPropertyValue(jvmArgsPropertyName) ?: ""
        }
      }
    } ?: return null

    return RemoteConnectionParams(jvmArgsPropertyName, argsStr)
  }

  fun doCreateRemoteConnection(javaParameters: JavaParameters, runConfiguration: MavenRunConfiguration): RemoteConnection? {
    val programParametersList = javaParameters.programParametersList
    val params = getConnectionParameters(javaParameters, runConfiguration) ?: return null
    // A separate carrier for the debug options; the caller's parameters change only through
    // setProgramParamList.
    val parameters = JavaParameters()
    val connection = createConnection(runConfiguration.project, parameters)
    val args = createArgsForSpringBoot(parameters, params.argsString)
    val argsCommandLineArg = params.argsPrefix + args.parametersString
    // Replacing rather than appending avoids a second -D argument, since argsString already
    // contains the old value.
    setProgramParamList(params.argsPrefix, programParametersList, argsCommandLineArg)
    return connection
  }

  private fun setProgramParamList(
    argsPrefix: String,
    programParametersList: ParametersList,
    argsCommandLineArg: String,
  ) {
    val argsIndex = programParametersList.list.indexOfFirst { it.startsWith(argsPrefix) }
    if (argsIndex != -1) {
      programParametersList[argsIndex] = argsCommandLineArg
    }
    else {
      programParametersList.add(argsCommandLineArg)
    }
  }

  private fun createArgsForSpringBoot(parameters: JavaParameters, argsStr: String): ParametersList {
    val args = ParametersList()
    // Debug options come first and the user's arguments follow, e.g. the agent option then
    // "-Xmx512m".
    args.addAll(MavenApplicationConfigurationExecutionEnvironmentProvider.patchVmParameters(parameters.vmParametersList))
    args.addParametersString(argsStr)
    return args
  }

  private fun findMavenProject(configuration: MavenRunConfiguration): MavenProject? {
    val workingDirectory = configuration.runnerParameters.workingDirPath
    // Projects match only by exact directory string equality.
    if (workingDirectory.isBlank()) return null

    val projectsManager = MavenProjectsManager.getInstance(configuration.project)
    return projectsManager.projects.firstOrNull { it.directory == workingDirectory }
  }

  private fun findModule(mavenProject: MavenProject, project: Project): Module? {
    return try {
      MavenProjectsManager.getInstance(project).findModule(mavenProject)
    }
    catch (e: IndexNotReadyException) {
      null
    }
  }

  private fun fork(javaParameters: JavaParameters, module: Module, mavenProject: MavenProject, mavenPlugin: MavenPlugin?): Boolean {
    if (SpringBootLibraryUtil.isAtLeastVersion(module, VERSION_3_0_0)) {
      // always forked since Spring Boot 3.0
      return true
    }
    val forkPropertyName = getForkPropertyName(module)
    // Lookup order: program -D property, plugin fork element, project property, then VM -D
    // property.
    var propertyValue = javaParameters.programParametersList.getPropertyValue(forkPropertyName)
    if (propertyValue == null) {
      propertyValue = mavenPlugin?.configurationElement?.getChild("fork")?.value
      if (propertyValue == null) {
        propertyValue = mavenProject.properties[forkPropertyName]?.toString()
        if (propertyValue == null) {
          propertyValue = javaParameters.vmParametersList.getPropertyValue(forkPropertyName)
        }
      }
    }
    // Only exactly "true" or "false" count; e.g. fork="yes" on 2.1 falls through to the version
    // default, false.
    propertyValue?.toBooleanStrictOrNull()?.let { return it }
    // Unset or unparsable values mean forked from 2.2.0 onward.
    return SpringBootLibraryUtil.isAtLeastVersion(module, VERSION_2_2_0)
  }

  private fun getForkPropertyName(module: Module): String {
    // Before 2.0.0 the short property names apply, e.g. "fork" and "run.jvmArguments".
    return if (SpringBootLibraryUtil.isAtLeastVersion(module, VERSION_2_0_0)) "spring-boot.run.fork" else "fork"
  }

  private fun getJvmArgsPropertyName(module: Module): String {
    return if (SpringBootLibraryUtil.isAtLeastVersion(module, VERSION_2_0_0)) "spring-boot.run.jvmArguments"
    else "run.jvmArguments"
  }

  companion object {
    val SPRING_BOOT_GOALS = listOf("spring-boot:run", "spring-boot:start")
    val SPRING_BOOT_MAVEN_PLUGIN_PATTERN: Pattern =
      Pattern.compile("org\\.springframework\\.boot:spring-boot-maven-plugin(:[^:]+)?:(run|start)")
  }
}
