/*
 * Holds an installed IDE's build number, launcher path and VM options file.
 */
package com.intellij.extras.runner

import java.nio.file.Path

data class IntelliJExecutable(
  val fullBuildNumber: String,
  val executable: Path,
  val vmOptions: Path
)
