/*
 * Outcome of a run: its exit code and logs directory. Only exit code 0 counts as success.
 */
package com.intellij.extras.runner

import java.nio.file.Path

data class IntelliJRunResult(val exitCode: Int, val logsDir: Path) {

  val isSuccessful: Boolean
    get() = exitCode == 0

}
