/*
 * Tests the Windows side. Lookup must find the build number, idea64.exe and the VM options in
 * order of precedence. extractIntelliJExe must reject a non-exe before writing anything.
 * unpackTarGz must run 7-Zip twice, first on the .gz and then on the inner .tar. The 7-Zip calls
 * go to an ExecHost object that writes files the way the tool would, so no real tool is needed.
 * APPDATA points outside the temporary folder, so the test deletes the per-user file it writes
 * there itself.
 */
package com.intellij.extras.runner

import com.intellij.extras.common.process.ExecHost
import com.intellij.extras.common.process.ExecParams
import com.intellij.extras.common.process.runWithDefaultExec
import com.intellij.extras.common.unpack.unpackTarGz
import java.nio.file.Path
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.deleteIfExists
import kotlin.io.path.exists
import kotlin.io.path.listDirectoryEntries
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

/**
 * Runs in a JVM whose os.name is a Windows name and whose APPDATA is target/appdata (see pom.xml).
 */
class IntelliJWindowsTest {
  @TempDir
  lateinit var tmp: Path

  @Test
  fun `the Windows lookup finds build number, launcher and VM options in order of precedence`() {
    val home = tmp.resolve("ide")
    val bin = home.resolve("bin").createDirectories()
    Path.of("stubs/ide/build.txt").copyTo(home.resolve("build.txt"))
    Path.of("stubs/ide/product-info.json").copyTo(home.resolve("product-info.json"))
    // Empty files are enough. fsnotifier64.exe and elevator.exe are also executables, so the
    // lookup must tell idea64.exe apart from them.
    listOf("idea64.exe", "fsnotifier64.exe", "elevator.exe", "idea64.exe.vmoptions").forEach { bin.resolve(it).writeText("") }

    val bundled = intelliJExecutableWindows(home)
    // With neither override present, the bundled idea64.exe.vmoptions beside the exe is chosen.
    assertEquals(IntelliJExecutable("STUB-243.1234.5", bin.resolve("idea64.exe"), bin.resolve("idea64.exe.vmoptions")), bundled)
    // A file named after the home folder plus .vmoptions, in its parent, outranks the bundled one.
    val besideHome = tmp.resolve("ide.vmoptions").apply { writeText("-Xmx1g") }
    assertEquals(besideHome, intelliJExecutableWindows(home).vmOptions)
    val appData = Path.of(System.getenv("APPDATA"), "StubVendor", "StubIde2024.3").createDirectories()
    val perUser = appData.resolve("idea64.exe.vmoptions").apply { writeText("-Xmx3g") }
    // APPDATA is not under tmp, so the file is removed in finally; otherwise it would outrank the
    // bundled file in later runs even after a failed assertion.
    try {
      assertEquals(perUser, intelliJExecutableWindows(home).vmOptions)
    } finally {
      perUser.deleteIfExists()
    }
  }

  @Test
  fun `extractIntelliJExe rejects a file that is not an exe before extracting anything`() {
    val target = tmp.resolve("unpacked")
    // ide.zip is never created, so the throw must come from checking the name before any
    // extraction starts.
    assertThrows<IllegalArgumentException> { runWithDefaultExec { extractIntelliJExe(tmp.resolve("ide.zip"), target) } }
    assertFalse(target.exists())
  }

  @Test
  fun `unpackTarGz on Windows unpacks in two 7-Zip steps and leaves no temporary tar folder`() {
    // An empty archive suffices, because the ExecHost object never reads it.
    val archive = tmp.resolve("ide.tar.gz").apply { writeText("") }
    val unpackDir = tmp.resolve("unpacked")
    // Plays 7-Zip's "x -y -o<dir> <archive>": the .gz gives one inner .tar, the .tar gives one file.
    val sevenZip = object : ExecHost {
      override suspend fun exec(params: ExecParams) {
        // Only positions 2 and 3 are used: args[2] is -o followed by the output folder, and
        // args[3] is the archive to unpack.
        val (archiveName, outDir) = params.args[3] to Path.of(params.args[2].removePrefix("-o"))
        // Each output file holds the name of the archive it came from, so the final check can tell
        // which step produced it.
        outDir.resolve(if (archiveName.endsWith(".gz")) "ide.tar" else "build.txt").writeText(archiveName)
      }
    }
    runBlocking { sevenZip.unpackTarGz(archive, unpackDir) }
    // build.txt ending in ide.tar shows the second call received the inner .tar written by the
    // first call.
    assertTrue(unpackDir.resolve("build.txt").readText().endsWith("ide.tar"))
    // Only the archive and the unpack folder remain in tmp, so the folder used for the
    // intermediate .tar was removed.
    assertEquals(listOf("ide.tar.gz", "unpacked"), tmp.listDirectoryEntries().map { it.name }.sorted())
  }
}
