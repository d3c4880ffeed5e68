// Stand-in for the IDE's model of a Maven plugin.
package org.jetbrains.idea.maven.model

import org.codehaus.plexus.util.xml.Xpp3Dom

class MavenPlugin(val groupId: String, val artifactId: String, val executions: List<Execution>, val configurationElement: Xpp3Dom?) {
  class Execution(val goals: List<String>)
}
