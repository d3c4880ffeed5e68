/*
 * Decides whether a module's spring-boot dependency version reaches one of three fixed versions,
 * comparing its leading numbers part by part.
 */
package com.intellij.spring.boot.library

import com.intellij.openapi.module.Module

object SpringBootLibraryUtil {
  enum class SpringBootVersion(vararg val numbers: Int) {
    VERSION_2_0_0(2, 0, 0),
    VERSION_2_2_0(2, 2, 0),
    VERSION_3_0_0(3, 0, 0),
  }

  /**
   * Compares the leading numbers of the module's spring-boot library version, so "2.1.9.RELEASE" is below 2.2.0
   * and "3.0.0-M1" counts as 3.0.0. A module without that library is below every version.
   */
  fun isAtLeastVersion(module: Module, version: SpringBootVersion): Boolean {
    val libraryVersion = module.libraries["org.springframework.boot:spring-boot"] ?: return false
    // Stops at the first part that is not an integer, so "2.1.9.RELEASE" gives [2, 1, 9].
    val numbers = libraryVersion.split('.', '-').takeWhile { it.toIntOrNull() != null }.map { it.toInt() }
    for ((index, number) in version.numbers.withIndex()) {
      val libraryNumber = numbers.getOrElse(index) { 0 }
      // The first differing part decides, and missing parts count as 0, so "2.1.9" against 2.2.0
      // returns false at index 1.
      if (libraryNumber != number) return libraryNumber > number
    }
    return true
  }
}
