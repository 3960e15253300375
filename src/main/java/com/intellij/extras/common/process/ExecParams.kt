package com.intellij.extras.common.process

import java.nio.file.Path
import java.time.Duration

/**
 * environmentVariables computes the child's whole environment from a given one; null means the
 * child inherits this process's environment.
 */
data class ExecParams(
  val presentablePurpose: String,
  val workDir: Path,
  val timeout: Duration,
  val environmentVariables: ((Map<String, String>) -> Map<String, String>)? = null,
  val executable: String,
  val args: List<String>,
)
