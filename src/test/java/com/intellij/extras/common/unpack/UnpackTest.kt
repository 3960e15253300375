/*
 * Tests unpacking and the bundled 7-Zip cache on real files in a JUnit temp folder. Archives are
 * built with the system tar and zip tools, and each result is checked as the set of relative file
 * paths left behind.
 */
package com.intellij.extras.common.unpack

import com.intellij.extras.command
import com.intellij.extras.common.process.runWithDefaultExec
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.readBytes
import kotlin.io.path.readText
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class UnpackTest {
  @TempDir
  lateinit var tmp: Path

  /**
   * Forward-slash paths let expected sets like app/bin/run.sh match on every OS.
   */
  private fun contentOf(dir: Path): Set<String> =
    dir.toFile().walk().filter { it.isFile }.map { it.relativeTo(dir.toFile()).invariantSeparatorsPath }.toSet()

  /**
   * Chooses the unpacker by extension: .zip goes to unpackZip, anything else to unpackTarGz.
   */
  private fun unpack(archive: String, unpackDir: Path) = runWithDefaultExec {
    if (archive.endsWith(".zip")) unpackZip(tmp.resolve(archive), unpackDir) else unpackTarGz(tmp.resolve(archive), unpackDir)
  }

  @Test
  fun `tar gz and zip archives replace whatever the folder held`() {
    val source = tmp.resolve("source").resolve("app").resolve("bin").createDirectories()
    source.resolve("run.sh").writeText("echo run")
    command(tmp.resolve("source"), "tar", "-czf", "$tmp/app.tar.gz", "app")
    command(tmp.resolve("source"), "zip", "-qr", "$tmp/app.zip", "app")

    for (archive in listOf("app.tar.gz", "app.zip")) {
      // The target starts out holding stale/old.txt, which unpacking has to remove.
      val unpackDir = tmp.resolve("out-$archive").resolve("stale").createDirectories().parent
      unpackDir.resolve("stale").resolve("old.txt").writeText("old")
      unpack(archive, unpackDir)
      // A single remaining file shows the stale content was deleted.
      assertEquals(setOf("app/bin/run.sh"), contentOf(unpackDir), archive)
      assertEquals("echo run", unpackDir.resolve("app/bin/run.sh").readText())
    }
  }

  @Test
  fun `a broken archive fails and leaves no folder`() {
    for (archive in listOf("broken.tar.gz", "broken.zip")) {
      tmp.resolve(archive).writeText("not an archive")
      val unpackDir = tmp.resolve("out-$archive").createDirectories()
      assertThrows<Exception>(archive) { unpack(archive, unpackDir) }
      // The folder existed before the call, so its absence shows a failed unpack deletes the
      // target.
      assertFalse(unpackDir.exists(), archive)
    }
  }

  @Test
  fun `unpackBase empties the folder, runs the Unix action and deletes the folder when it fails`() {
    val unpackDir = tmp.resolve("base").createDirectories()
    unpackDir.resolve("old.txt").writeText("old")
    val actions = mutableListOf<String>()
    // The expected list assumes a non-Windows host, and the Unix action checks the folder was
    // already emptied.
    unpackBase(unpackDir, { actions += "unix"; assertEquals(emptySet<String>(), contentOf(unpackDir)) }, { actions += "windows" })
    assertEquals(listOf("unix"), actions)
    assertTrue(unpackDir.exists())

    val error = assertThrows<IllegalStateException> {
      unpackBase(unpackDir, { unpackDir.resolve("partial.txt").writeText("x"); error("failed") }, {})
    }
    // The action's own exception comes back unchanged, and the partly written folder is gone.
    assertEquals("failed", error.message)
    assertFalse(unpackDir.exists())
  }

  @Test
  fun `resolve7zip copies the bundled 7z exe and dll and reuses them on the next call`() {
    val cache = tmp.resolve("7zip")
    val exe = resolve7zip(cache)
    assertEquals(cache.resolve("7z.exe"), exe)
    for (name in listOf("7z.exe", "7z.dll")) {
      val bundled = SevenZipHolder::class.java.classLoader.getResourceAsStream("7zip_binaries/$name")!!.use { it.readBytes() }
      // The size floor rejects an empty resource; contentEquals checks the copy is exact.
      assertTrue(bundled.size > 100_000 && bundled.contentEquals(cache.resolve(name).readBytes()), name)
    }
    // Overwriting the exe shows the second call reuses the existing file instead of copying again.
    exe.writeText("already there")
    assertEquals(exe, resolve7zip(cache))
    assertEquals("already there", exe.readText())
  }
}
