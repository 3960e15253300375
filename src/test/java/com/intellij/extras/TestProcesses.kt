package com.intellij.extras

import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals

/** Runs a command that prepares test data and fails the test when it fails. */
fun command(workDir: Path, vararg commandLine: String) {
  val process = ProcessBuilder(*commandLine).directory(workDir.toFile()).inheritIO().start()
  assertEquals(0, process.waitFor(), commandLine.joinToString(" "))
}
