/*
 * Bundles process execution parameters with the logs directory path for one run.
 */
package com.intellij.extras.runner

import com.intellij.extras.common.process.ExecParams
import java.nio.file.Path

internal data class IntelliJRunParams(
  val execParams: ExecParams,
  val logsDir: Path
)
