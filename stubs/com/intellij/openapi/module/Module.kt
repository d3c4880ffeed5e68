// Stand-in for the IDE's module: its libraries, "groupId:artifactId" to version.
package com.intellij.openapi.module

/**
 * A plain class holding a library map, where the IDE's Module is an interface without one.
 */
class Module(val libraries: Map<String, String?>)
