/*
 * Adds the Spring AOT output folders under target/spring-aot/main to a Maven module during
 * workspace import, sources as generated sources and resources as resources. It does so only when
 * the spring-boot-maven-plugin has an execution with the process-aot goal, either in the main
 * build or in any profile.
 */
package com.intellij.spring.boot.maven.shared

import org.jetbrains.idea.maven.importing.MavenWorkspaceConfigurator
import org.jetbrains.idea.maven.importing.MavenWorkspaceConfigurator.FolderType.GENERATED_SOURCE
import org.jetbrains.idea.maven.importing.MavenWorkspaceConfigurator.FolderType.RESOURCE
import org.jetbrains.idea.maven.project.MavenProject
import java.util.stream.Stream

class SpringBootProcessAotConfigurator : MavenWorkspaceConfigurator {
  private val taskName = "process-aot"

  override fun getAdditionalFolders(context: MavenWorkspaceConfigurator.FoldersContext): Stream<MavenWorkspaceConfigurator.AdditionalFolder> {
    if (!hasAot(context.mavenProject)) return Stream.empty()

    return Stream.of(
      MavenWorkspaceConfigurator.AdditionalFolder("target/spring-aot/main/sources", GENERATED_SOURCE),
      MavenWorkspaceConfigurator.AdditionalFolder("target/spring-aot/main/resources", RESOURCE),
    )
  }

  private fun hasAot(mavenProject: MavenProject): Boolean {
    // A missing plugin or execution list gives null, which becomes false, so the profile check
    // still runs.
    val hasGoal = mavenProject.findPlugin("org.springframework.boot", "spring-boot-maven-plugin")?.executions?.any { it.goals.contains(taskName) }
                  ?: false
    return hasGoal || hasPluginGoalInAnyProfile(mavenProject)
  }
  fun hasPluginGoalInAnyProfile(mavenProject: MavenProject): Boolean {
    // Profile plugins are matched by groupId and artifactId.
    return mavenProject.profiles.any { profile ->
      profile.plugins.any { plugin ->
        plugin.groupId == "org.springframework.boot" &&
        plugin.artifactId == "spring-boot-maven-plugin" &&
        plugin.executions.any { it.goals.contains(taskName) }
      }
    }
  }

}
