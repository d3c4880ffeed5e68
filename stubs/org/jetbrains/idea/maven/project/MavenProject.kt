// Stand-in for the IDE's imported Maven projects: MavenProject read from a pom.xml, and MavenProjectsManager.
package org.jetbrains.idea.maven.project

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import org.apache.maven.model.BuildBase
import org.apache.maven.model.io.xpp3.MavenXpp3Reader
import org.codehaus.plexus.util.xml.Xpp3Dom
import org.jetbrains.idea.maven.model.MavenPlugin
import java.io.File

class MavenProject(pom: File) {
  /**
   * Reads the pom as written, with no parent, property interpolation or transitive dependencies,
   * unlike the IDE's imported Maven model.
   */
  private val model = pom.reader().use { MavenXpp3Reader().read(it) }
  val directory: String = pom.absoluteFile.parent
  val properties = model.properties
  val plugins = plugins(model.build)
  val profiles = model.profiles.map { Profile(plugins(it.build)) }
  val dependencies = model.dependencies.associate { "${it.groupId}:${it.artifactId}" to it.version }

  fun findPlugin(groupId: String, artifactId: String) = plugins.firstOrNull { it.groupId == groupId && it.artifactId == artifactId }

  class Profile(val plugins: List<MavenPlugin>)
}

private fun plugins(build: BuildBase?) = build?.plugins.orEmpty().map { plugin ->
  MavenPlugin(plugin.groupId, plugin.artifactId, plugin.executions.map { MavenPlugin.Execution(it.goals) }, plugin.configuration as Xpp3Dom?)
}

class MavenProjectsManager private constructor() {
  val projects = mutableListOf<MavenProject>()

  fun findModule(mavenProject: MavenProject) = if (mavenProject in projects) Module(mavenProject.dependencies) else null

  companion object {
    private val instances = HashMap<Project, MavenProjectsManager>()

    fun getInstance(project: Project) = instances.getOrPut(project) { MavenProjectsManager() }
  }
}
