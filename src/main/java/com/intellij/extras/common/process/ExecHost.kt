/*
 * Runs external commands to completion. execWithCode replaces the environment, copies merged
 * output to stdout and enforces a timeout. DefaultExecHost builds its inputs from ExecParams and
 * turns a non-zero code into IOException.
 */
package com.intellij.extras.common.process

import java.io.IOException
import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.slf4j.LoggerFactory

private val log = LoggerFactory.getLogger(ExecHost::class.java)

interface ExecHost {
  /**
   * Throws when the command does not exit with code 0.
   */
  suspend fun exec(params: ExecParams)
}

private object DefaultExecHost : ExecHost {
  override suspend fun exec(params: ExecParams) = with(params) {
    val env = System.getenv()
    val commandLine = listOf(executable) + args
    // With null environmentVariables the child inherits this process's environment; otherwise the
    // function's result replaces it entirely.
    val code = execWithCode(presentablePurpose, workDir, timeout, environmentVariables?.invoke(env) ?: env, commandLine)
    if (code != 0) {
      throw IOException("$presentablePurpose failed with exit code $code: ${commandLine.joinToString(" ")}")
    }
  }
}

fun <T> runWithDefaultExec(block: suspend ExecHost.() -> T): T = runBlocking { DefaultExecHost.block() }

/**
 * Runs commandLine in workDir with exactly the given environment and returns its exit code. A
 * process that outlives the timeout is killed together with its descendants.
 */
fun execWithCode(
  presentablePurpose: String,
  workDir: Path,
  timeout: Duration,
  environment: Map<String, String>,
  commandLine: List<String>,
): Int {
  log.info("$presentablePurpose: running ${commandLine.joinToString(" ")} in $workDir")
  val process = ProcessBuilder(commandLine)
    .directory(workDir.toFile())
    .redirectErrorStream(true)
    .apply { environment().clear(); environment().putAll(environment) }
    .start()
  // Closing stdin gives the child end-of-file at once, so a command that reads input cannot block
  // on it.
  process.outputStream.close()
  val output = thread(isDaemon = true) { process.inputStream.transferTo(System.out) }
  if (!process.waitFor(timeout.toMillis(), TimeUnit.MILLISECONDS)) {
    log.warn("$presentablePurpose timed out after $timeout, killing ${commandLine.first()}")
    // Descendants are killed before the parent so none keeps running on its own.
    process.descendants().forEach { it.destroyForcibly() }
    process.destroyForcibly()
  }
  // After a kill, this wait picks up the forced exit code; the output thread then gets at most one
  // second to drain.
  val code = process.waitFor()
  output.join(1000)
  return code
}
