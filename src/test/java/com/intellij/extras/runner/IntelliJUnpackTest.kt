/*
 * Tests the Linux side: unpacking a tar.gz, rejecting another format, the VM options precedence
 * under ~/.config, and picking the launcher among the bin scripts. Tests that add files work on a
 * copy of stubs/ide in the temporary folder, so the shared folder stays unchanged. TempUserHome
 * redirects user.home so the per-user path lands in tmp.
 */
package com.intellij.extras.runner

import com.intellij.extras.command
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.createDirectories
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class IntelliJUnpackTest : TempUserHome() {
  private val stubIde = Path.of("stubs", "ide").toAbsolutePath()

  /**
   * The copy goes to tmp/ides/ide, so tmp/ides is the folder that holds the home.
   */
  private fun stubIdeCopy(): Path = tmp.resolve("ides/ide").also { stubIde.toFile().copyRecursively(it.toFile()) }

  @Test
  fun `unpackIntelliJ unpacks a tar gz and finds build number, launcher and VM options`() {
    // tar runs from the parent of stubs/ide, so the archive's top-level entry is ide.
    command(stubIde.parent, "tar", "-czf", "$tmp/ide.tar.gz", "ide")
    val ide = unpackIntelliJ(tmp.resolve("ide.tar.gz"), tmp.resolve("unpacked"))
    // Expected layout: unpacked, then a folder named after the archive file, then the archive's
    // ide folder.
    val home = tmp.resolve("unpacked/ide.tar.gz/ide")
    assertEquals(IntelliJExecutable("STUB-243.1234.5", home.resolve("bin/idea.sh"), home.resolve("bin/idea64.vmoptions")), ide)
  }

  @Test
  fun `an installer that is not a tar gz fails with an IOException`() {
    // Only the content or format decides, not the name: a plain text file must raise IOException.
    tmp.resolve("ide.zip").writeText("not an installer")
    assertThrows<IOException> { unpackIntelliJ(tmp.resolve("ide.zip"), tmp.resolve("unpacked")) }
  }

  @Test
  fun `the per-user VM options come first, then the one beside the home, then the bundled one`() {
    val home = stubIdeCopy()
    assertEquals(home.resolve("bin/idea64.vmoptions"), intelliJExecutableLinux(home).vmOptions)
    // A file named after the home folder plus .vmoptions, beside it, outranks the bundled
    // bin/idea64.vmoptions.
    val besideHome = tmp.resolve("ides/ide.vmoptions").apply { writeText("-Xmx1g") }
    assertEquals(besideHome, intelliJExecutableLinux(home).vmOptions)
    // The per-user file under .config in the redirected home outranks both earlier ones.
    val perUser = tmp.resolve("home/.config/StubVendor/StubIde2024.3").createDirectories().resolve("idea64.vmoptions")
    perUser.writeText("-Xmx3g")
    assertEquals(perUser, intelliJExecutableLinux(home).vmOptions)
  }

  @Test
  fun `the launcher is the one script that is not a known utility`() {
    val home = stubIdeCopy()
    // These known utility scripts sit beside idea.sh and must not be taken as the launcher.
    listOf("format.sh", "inspect.sh", "remote-dev-server.sh", "ltedit.sh").forEach { home.resolve("bin/$it").writeText("") }
    // Given the folder that contains the home, the lookup finds the home inside it and still picks
    // idea.sh.
    assertEquals(home.resolve("bin/idea.sh"), intelliJExecutableLinuxAfterUnpacking(tmp.resolve("ides")).executable)
    home.resolve("bin/other.sh").writeText("")
    // A second unknown script leaves two candidates, which must raise IllegalStateException rather
    // than a guess.
    assertThrows<IllegalStateException> { intelliJExecutableLinux(home) }
  }
}
