/*
 * Drives runIntelliJ with the launcher script in stubs/ide/bin and checks what it records. The
 * assertions expect idea.log to start with one skipped line, then the arguments, then a "#
 * environment" line followed by NAME=value lines. They also expect vmoptions.txt, args.txt and
 * env.txt in the logs folder. Each run passes its environment map explicitly, so the test controls
 * which variables the runner sees. The tests cover VM options editing and environment filtering,
 * failure reporting, killing a run and its children at the timeout, and zipLogs.
 */
package com.intellij.extras.runner

import java.nio.file.Path
import java.time.Duration
import java.util.concurrent.TimeUnit
import java.util.zip.ZipFile
import kotlin.io.path.createDirectories
import kotlin.io.path.readLines
import kotlin.io.path.readText
import kotlin.io.path.setPosixFilePermissions
import kotlin.io.path.writeText
import java.nio.file.attribute.PosixFilePermissions
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class IntelliJRunnerTest {
  @TempDir
  lateinit var tmp: Path
  private val bin = Path.of("stubs", "ide", "bin").toAbsolutePath()
  /**
   * The scripts are resolved to absolute paths, so they point at the same files whatever the child
   * process's working directory is.
   */
  private val ide = IntelliJExecutable("STUB-243.1234.5", bin.resolve("idea.sh"), bin.resolve("idea64.vmoptions"))

  @Test
  fun `runIntelliJ launches the IDE with edited VM options and a filtered environment`() {
    val opts = IntelliJOptions(
      xmx = "2g",
      systemPropertiesToAdd = mapOf("stub.added" to "yes"),
      systemPropertiesToRemove = listOf("sun.io.useCanonCaches"),
      vmOptionsToAdd = listOf("-Xss4m"),
      vmOptionPrefixesToRemove = listOf("-XX:ReservedCodeCacheSize"),
      environmentVariablesNameInfixToRemove = listOf("SECRET"),
    ).addEnvironmentVariable("STUB_ADDED", "1")
    // SSH_AUTH_SOCK and MY_SECRET_TOKEN are expected to be dropped; only the second contains the
    // SECRET infix. IDEA_VM_OPTIONS is expected to be replaced with the runner's own file.
    val env = System.getenv() + mapOf(
      "SSH_AUTH_SOCK" to "/agent", "MY_SECRET_TOKEN" to "t", "KEEP_ME" to "k", "IDEA_VM_OPTIONS" to "/elsewhere",
    )
    val result = runIntelliJ(ide, opts, listOf("inspect", "a b"), Duration.ofMinutes(1), tmp, false, env)
    result.checkSuccessful("the stand-in run")

    val logsDir = result.logsDir
    val baseDir = logsDir.parent
    // Each run gets a fresh ij-tmp-* folder directly under the base folder, with the logs folder
    // inside it.
    assertTrue(baseDir.fileName.toString().startsWith("ij-tmp-") && baseDir.parent == tmp)
    val log = logsDir.resolve("idea.log").readLines()
    val environmentStart = log.indexOf("# environment")
    // "a b" must arrive as one argument, which shows the runner keeps argument boundaries.
    assertEquals(listOf("inspect", "a b"), log.subList(1, environmentStart))
    // substringBefore and substringAfter split at the first '=', so a value that itself contains
    // '=' stays whole.
    val childEnv = log.drop(environmentStart + 1).filter { "=" in it }
      .associate { it.substringBefore("=") to it.substringAfter("=") }
    assertFalse("SSH_AUTH_SOCK" in childEnv || "MY_SECRET_TOKEN" in childEnv)
    assertEquals("k", childEnv["KEEP_ME"])
    assertEquals("1", childEnv["STUB_ADDED"])
    // TEMP, TMP and TMPDIR point at the run folder's system subfolder, while java.io.tmpdir below
    // points at the run folder itself.
    listOf("TEMP", "TMP", "TMPDIR").forEach { assertEquals(baseDir.resolve("system").toString(), childEnv[it]) }

    val vmOptionsFile = Path.of(childEnv.getValue("IDEA_VM_OPTIONS"))
    // The edited copy keeps the original file name, lives in the run folder, and is what
    // IDEA_VM_OPTIONS now names, not /elsewhere.
    assertEquals(baseDir.resolve("idea64.vmoptions"), vmOptionsFile)
    val vmOptions = vmOptionsFile.readLines()
    assertEquals(listOf("-Xms128m", "-Xss4m", "-Dstub.added=yes", "-Xmx2g"), vmOptions.subList(1, 6).filter { it.startsWith("-") })
    // The original -Xmx750m is replaced, the -XX:ReservedCodeCacheSize prefix match removes its
    // line, and the listed property is removed.
    listOf("-Xmx750m", "-XX:ReservedCodeCacheSize=512m", "-Dsun.io.useCanonCaches=false").forEach { assertFalse(it in vmOptions, it) }
    // These options are added even though the test options never ask for them.
    listOf(
      "-Djava.awt.headless=true", "-Didea.config.path=$baseDir/config", "-Didea.log.path=$logsDir", "-Djava.io.tmpdir=$baseDir",
    ).forEach { assertTrue(it in vmOptions, it) }

    // vmoptions.txt must match the edited file byte for byte.
    assertEquals(vmOptionsFile.readText(), logsDir.resolve("vmoptions.txt").readText())
    assertEquals(listOf(ide.executable.toString(), "inspect", "a b"), logsDir.resolve("args.txt").readLines())
    assertTrue("KEEP_ME=k" in logsDir.resolve("env.txt").readLines())
  }

  @Test
  fun `a failing launch is reported with its log folder`() {
    // The copy's product code is OTHER, so the launcher gets no IDEA_VM_OPTIONS of its own and the
    // inherited one is filtered out: the stand-in exits 1.
    val otherVMOptions = tmp.resolve("other64.vmoptions").apply { writeText(bin.resolve("idea64.vmoptions").readText()) }
    val env = System.getenv() + mapOf("IDEA_VM_OPTIONS" to bin.resolve("idea64.vmoptions").toString())
    val result = runIntelliJ(ide.copy(vmOptions = otherVMOptions), IntelliJOptions(), emptyList(), Duration.ofMinutes(1), tmp, true, env)
    assertEquals(1, result.exitCode)
    // checkSuccessful throws IllegalStateException for a nonzero exit code, and its message names
    // the absolute logs folder so a reader can find the output.
    val error = assertThrows<IllegalStateException> { result.checkSuccessful("the failing run") }
    assertTrue(error.message!!.contains(result.logsDir.toAbsolutePath().toString()))
  }

  @Test
  fun `a launch that outlives its timeout is killed with its children`() {
    val pidFile = tmp.resolve("child.pid")
    val launcher = tmp.resolve("hang.sh")
    // The script backgrounds a sleep, records its pid and waits, so it never exits within the
    // timeout. \$! escapes the Kotlin template so the shell sees $!.
    launcher.writeText("#!/bin/sh\nsleep 300 &\necho \$! > '$pidFile'\nwait\n")
    // The script must be executable to be started directly as the launcher.
    launcher.setPosixFilePermissions(PosixFilePermissions.fromString("rwx------"))
    val started = System.nanoTime()
    val result = runIntelliJ(ide.copy(executable = launcher), IntelliJOptions(), emptyList(), Duration.ofSeconds(2), tmp, true)
    assertNotEquals(0, result.exitCode)
    // 60 seconds is far below the 300-second sleep, so finishing in time shows the run was killed
    // rather than left to end on its own.
    assertTrue(System.nanoTime() - started < TimeUnit.SECONDS.toNanos(60))
    // If the sleep child still exists, get waits up to 10 seconds and throws on timeout, failing
    // the test; if it is already gone, ifPresent does nothing.
    ProcessHandle.of(pidFile.readText().trim().toLong()).ifPresent { it.onExit().get(10, TimeUnit.SECONDS) }
  }

  @Test
  fun `zipLogs zips every file of the log folder under forward-slash names`() {
    val logsDir = tmp.resolve("log")
    logsDir.resolve("threads").createDirectories().resolve("dump.txt").writeText("dump")
    logsDir.resolve("idea.log").writeText("log")
    val zip = tmp.resolve("out/logs.zip")
    // A result built by hand is enough, because zipLogs only reads the logs folder.
    IntelliJRunResult(0, logsDir).zipLogs(zip)
    ZipFile(zip.toFile()).use { file ->
      assertEquals(setOf("idea.log", "threads/dump.txt"), file.entries().asSequence().map { it.name }.toSet())
      assertEquals("dump", file.getInputStream(file.getEntry("threads/dump.txt")).reader().readText())
    }
  }
}
