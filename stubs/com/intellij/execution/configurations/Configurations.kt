// Stand-in for the IDE's run configuration parameters: ParametersList, JavaParameters and RemoteConnection.
package com.intellij.execution.configurations

import org.codehaus.plexus.util.cli.CommandLineUtils

class ParametersList {
  private val items = mutableListOf<String>()
  val list: List<String> get() = items
  val parametersString: String get() = items.joinToString(" ") { if (' ' in it) "\"$it\"" else it }

  operator fun get(index: Int) = items[index]
  operator fun set(index: Int, parameter: String) { items[index] = parameter }
  fun add(parameter: String) { items.add(parameter) }
  fun addAll(parameters: List<String>) { items.addAll(parameters) }
  fun addParametersString(parameters: String) = addAll(CommandLineUtils.translateCommandline(parameters).asList())
  fun getPropertyValue(name: String) = items.firstOrNull { it.startsWith("-D$name=") }?.substring(name.length + 3)
}

class JavaParameters {
  val vmParametersList = ParametersList()
  val programParametersList = ParametersList()
}

/**
 * A data class, so printing shows all four fields, unlike the IDE's plain RemoteConnection class.
 */
data class RemoteConnection(val useSockets: Boolean, val hostName: String, val address: String, val serverMode: Boolean)
