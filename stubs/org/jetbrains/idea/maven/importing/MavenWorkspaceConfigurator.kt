// Stand-in for the IDE's Maven import extension point.
package org.jetbrains.idea.maven.importing

import org.jetbrains.idea.maven.project.MavenProject
import java.util.stream.Stream

/**
 * This stub keeps only getAdditionalFolders, while the IDE's interface declares more import hooks.
 */
interface MavenWorkspaceConfigurator {
  fun getAdditionalFolders(context: FoldersContext): Stream<AdditionalFolder> = Stream.empty()

  class FoldersContext(val mavenProject: MavenProject)
  class AdditionalFolder(val path: String, val type: FolderType)
  enum class FolderType { GENERATED_SOURCE, RESOURCE }
}
