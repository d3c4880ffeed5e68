// Stand-in for the IDE's read action: runs the action at once.
package com.intellij.openapi.application

/**
 * Runs the action directly, without the read lock the IDE takes.
 */
fun <T> runReadActionBlocking(action: () -> T): T = action()
