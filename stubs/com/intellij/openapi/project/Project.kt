// Stand-in for the IDE's project and its index-not-ready exception.
package com.intellij.openapi.project

/**
 * An empty class, where the IDE's Project is an interface.
 */
class Project

class IndexNotReadyException : RuntimeException()
