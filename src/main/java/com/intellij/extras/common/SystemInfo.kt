/*
 * Reads os.name once and classifies the host by its prefix; any other system leaves every flag
 * false.
 */
package com.intellij.extras.common

object SystemInfo {
  private val osName: String = System.getProperty("os.name")

  val isLinux: Boolean = osName.startsWith("Linux")
  val isMac: Boolean = osName.startsWith("Mac")
  val isWindows: Boolean = osName.startsWith("Windows")
}
