/*
 * Tests, against the stubs, three things: the process-aot folder configurator, the debugger
 * connection creator for spring-boot run goals, and the version comparison. Each test writes a
 * minimal pom into its own subfolder of a JUnit temp dir, registers it with the project's
 * MavenProjectsManager and then calls the extension directly. The debug helper returns both the
 * connection and the program parameters as the creator left them, so tests can check where the
 * agent argument went. The fork test fixes the order in which the fork setting is looked up.
 */
package com.intellij.spring.boot.maven.shared

import com.intellij.execution.configurations.JavaParameters
import com.intellij.execution.configurations.RemoteConnection
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.spring.boot.library.SpringBootLibraryUtil
import com.intellij.spring.boot.library.SpringBootLibraryUtil.SpringBootVersion.*
import com.intellij.spring.boot.maven.shared.run.SpringBootMavenRemoteConnectionCreator
import org.jetbrains.idea.maven.execution.MavenRunConfiguration
import org.jetbrains.idea.maven.execution.MavenRunnerParameters
import org.jetbrains.idea.maven.importing.MavenWorkspaceConfigurator.FoldersContext
import org.jetbrains.idea.maven.project.MavenProject
import org.jetbrains.idea.maven.project.MavenProjectsManager
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import kotlin.io.path.createTempDirectory

class SpringBootMavenTest {
  @TempDir lateinit var dir: File
  /**
   * JUnit creates a new test instance per test, so each test gets a fresh Project and with it its
   * own MavenProjectsManager.
   */
  private val project = Project()
  private val plugin = "<groupId>org.springframework.boot</groupId><artifactId>spring-boot-maven-plugin</artifactId>"
  private val aot = "<executions><execution><goals><goal>process-aot</goal></goals></execution></executions>"

  /**
   * A null version leaves out the spring-boot dependency. inPlugin goes inside the
   * spring-boot-maven-plugin element, and extra goes before the build element, as with properties
   * or profiles. Each call uses a fresh temp subfolder, so several poms in one test never
   * overwrite each other.
   */
  private fun import(version: String?, inPlugin: String = "", extra: String = ""): MavenProject {
    val dependency = version?.let { "<dependencies><dependency><groupId>org.springframework.boot</groupId><artifactId>spring-boot</artifactId><version>$it</version></dependency></dependencies>" }
    val pom = File(createTempDirectory(dir.toPath()).toFile(), "pom.xml")
    pom.writeText("<project><modelVersion>4.0.0</modelVersion><groupId>a</groupId><artifactId>b</artifactId><version>1</version>" +
                  "${dependency ?: ""}$extra<build><plugins><plugin>$plugin$inPlugin</plugin></plugins></build></project>")
    return MavenProject(pom).also { MavenProjectsManager.getInstance(project).projects.add(it) }
  }

  private fun folders(mavenProject: MavenProject) =
    SpringBootProcessAotConfigurator().getAdditionalFolders(FoldersContext(mavenProject)).toList().map { "${it.type} ${it.path}" }

  private fun configuration(directory: String, goals: List<String>) = MavenRunConfiguration(project, MavenRunnerParameters(directory, goals))

  /**
   * The goals become both the run configuration's goals and the program parameters, so the creator
   * sees the same list in both places.
   */
  private fun debug(directory: String, vararg goals: String): Pair<RemoteConnection?, String> {
    val parameters = JavaParameters().apply { programParametersList.addAll(goals.toList()) }
    val connection = SpringBootMavenRemoteConnectionCreator().createRemoteConnection(parameters, configuration(directory, goals.toList()))
    return connection to parameters.programParametersList.parametersString
  }

  /**
   * Rebuilds the agent string that the stub's createConnection adds, using the connection's port;
   * it throws when the connection is null.
   */
  private fun agent(connection: RemoteConnection?) = "-agentlib:jdwp=transport=dt_socket,server=n,suspend=y,address=localhost:${connection!!.address}"

  @Test fun `process-aot execution gives both AOT folders`() {
    assertEquals(listOf("GENERATED_SOURCE target/spring-aot/main/sources", "RESOURCE target/spring-aot/main/resources"), folders(import(null, aot)))
  }

  @Test fun `process-aot only in a profile counts, and none gives no folders`() {
    // A process-aot execution that is declared only inside a profile still yields both folders.
    assertEquals(2, folders(import(null, extra = "<profiles><profile><id>p</id><build><plugins><plugin>$plugin$aot</plugin></plugins></build></profile></profiles>")).size)
    assertEquals(emptyList<String>(), folders(import(null)))
  }

  @Test fun `spring-boot run gets the debug agent in its jvmArguments`() {
    val (connection, parameters) = debug(import("3.2.0").directory, "spring-boot:run")
    // For 3.2.0 the agent is appended as a spring-boot.run.jvmArguments property after the goals.
    assertEquals("spring-boot:run -Dspring-boot.run.jvmArguments=${agent(connection)}", parameters)
  }

  @Test fun `script gets the whole argument with the user's arguments after the agent`() {
    // The pom property sets jvmArguments to -Xmx1g, and the script argument keeps that value after
    // the agent.
    val configuration = configuration(import("3.2.0", extra = "<properties><spring-boot.run.jvmArguments>-Xmx1g</spring-boot.run.jvmArguments></properties>").directory, listOf("spring-boot:run"))
    val wrapper = SpringBootMavenRemoteConnectionCreator().createRemoteConnectionForScript(configuration)!!
    assertEquals("-Dspring-boot.run.jvmArguments=${agent(wrapper.connection)} -Xmx1g", wrapper.argument())
  }

  @Test fun `only goals that run the application get a connection`() {
    val directory = import("3.2.0").directory
    // Goals that do not run the application give null and leave the parameters untouched.
    assertEquals(null to "clean install", debug(directory, "clean", "install"))
    assertNull(SpringBootMavenRemoteConnectionCreator().createRemoteConnectionForScript(configuration(directory, listOf("clean", "install"))))
    // A fully qualified start goal counts as well.
    assertNotNull(debug(directory, "org.springframework.boot:spring-boot-maven-plugin:3.2.0:start").first)
  }

  @Test fun `fork is read from the goals, the plugin, the pom property, then the version`() {
    fun forked(version: String, inPlugin: String = "", extra: String = "", vararg goals: String) =
      debug(import(version, inPlugin, extra).directory, "spring-boot:run", *goals).first != null
    // 2.1.9 is below 2.2.0 and nothing sets fork, so no connection is made.
    assertFalse(forked("2.1.9.RELEASE"))
    assertTrue(forked("2.1.9.RELEASE", goals = arrayOf("-Dspring-boot.run.fork=true")))
    assertTrue(forked("2.1.9.RELEASE", "<configuration><fork>true</fork></configuration>"))
    assertTrue(forked("2.1.9.RELEASE", extra = "<properties><spring-boot.run.fork>true</spring-boot.run.fork></properties>"))
    // From 2.2.0 on, fork is on without any setting.
    assertTrue(forked("2.2.0.RELEASE"))
    // A fork=false property among the goals turns it off again.
    assertFalse(forked("2.2.0.RELEASE", goals = arrayOf("-Dspring-boot.run.fork=false")))
    // From 3.0.0 on, the fork=false property is ignored and a connection is still made.
    assertTrue(forked("3.0.0", goals = arrayOf("-Dspring-boot.run.fork=false")))
  }

  @Test fun `below 2_0_0 the properties are fork and run_jvmArguments`() {
    // 1.5.22 is below 2.0.0, so the older property names fork and run.jvmArguments are used.
    val (connection, parameters) = debug(import("1.5.22.RELEASE").directory, "spring-boot:run", "-Dfork=true")
    assertEquals("spring-boot:run -Dfork=true -Drun.jvmArguments=${agent(connection)}", parameters)
  }

  @Test fun `an existing jvmArguments entry is replaced in place and kept after the agent`() {
    val (connection, parameters) = debug(import("3.2.0").directory, "-Dspring-boot.run.jvmArguments=-Xmx1g", "spring-boot:run")
    // The entry keeps its place before spring-boot:run, and parametersString quotes it because it
    // now contains a space.
    assertEquals("\"-Dspring-boot.run.jvmArguments=${agent(connection)} -Xmx1g\" spring-boot:run", parameters)
  }

  @Test fun `no connection for jvmArguments in the plugin's configuration or a directory that is no imported project`() {
    // jvmArguments set in the plugin's own configuration gives no connection.
    assertNull(debug(import("3.2.0", "<configuration><jvmArguments>-Xmx1g</jvmArguments></configuration>").directory, "spring-boot:run").first)
    import("3.2.0")
    // dir itself holds no pom, only the subfolders, so it matches no registered project.
    assertNull(debug(dir.absolutePath, "spring-boot:run").first)
  }

  @Test fun `spring-boot library version is compared by its leading numbers`() {
    fun atLeast(version: String, minimum: SpringBootLibraryUtil.SpringBootVersion) =
      SpringBootLibraryUtil.isAtLeastVersion(Module(mapOf("org.springframework.boot:spring-boot" to version)), minimum)
    assertTrue(atLeast("2.2.0.RELEASE", VERSION_2_2_0))
    assertFalse(atLeast("2.1.9.RELEASE", VERSION_2_2_0))
    // The -M1 suffix is dropped, so the milestone counts as 3.0.0.
    assertTrue(atLeast("3.0.0-M1", VERSION_3_0_0))
    // An empty library map gives false even for the lowest version.
    assertFalse(SpringBootLibraryUtil.isAtLeastVersion(Module(emptyMap()), VERSION_2_0_0))
  }
}
