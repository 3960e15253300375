/*
 * Unpacks a Linux IDE .tar.gz, runs it once with extra options, zips the run's logs and prints the
 * outcome, so the result of runIntelliJ feeds both zipLogs and checkSuccessful.
 */
import com.intellij.extras.common.process.runWithDefaultExec
import com.intellij.extras.runner.IntelliJOptions
import com.intellij.extras.runner.checkSuccessful
import com.intellij.extras.runner.extractIntelliJTarGz
import com.intellij.extras.runner.intelliJExecutableLinuxAfterUnpacking
import com.intellij.extras.runner.runIntelliJ
import com.intellij.extras.runner.zipLogs
import java.nio.file.Path
import java.time.Duration

/**
 * Unpacks an IDE .tar.gz into the work folder, runs it headless once and zips the run's logs.
 */
fun main(args: Array<String>) {
  require(args.size == 2) { "Usage: Example <ide.tar.gz> <work folder>" }
  val installer = Path.of(args[0]).toAbsolutePath()
  val workDir = Path.of(args[1]).toAbsolutePath()
  val unpackDir = workDir.resolve("ide")

  // extractIntelliJTarGz accepts only a Linux host and a name ending in .tar.gz, so any other
  // input fails here.
  val ide = runWithDefaultExec {
    extractIntelliJTarGz(installer, unpackDir)
    intelliJExecutableLinuxAfterUnpacking(unpackDir)
  }
  val opts = IntelliJOptions(xmx = "2g", systemPropertiesToAdd = mapOf("example.property" to "on"))
    .addEnvironmentVariable("EXAMPLE_RUN", "1")
  val result = runIntelliJ(ide, opts, listOf("inspect", "--help"), Duration.ofMinutes(10), workDir.resolve("runs"), false)
  result.zipLogs(workDir.resolve("logs.zip"))

  println("Build number: ${ide.fullBuildNumber}")
  println("Exit code: ${result.exitCode}")
  println("Log folder: ${result.logsDir}")
  // This check comes last, so a failed run still gets zipped logs and printed details before it
  // throws.
  result.checkSuccessful("the example run")
}
