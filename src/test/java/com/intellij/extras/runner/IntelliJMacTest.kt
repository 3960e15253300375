/*
 * Tests the macOS side of IDE unpacking and VM options lookup against an app bundle written into
 * the temporary folder. makeApp lays out a minimal bundle. Two tests pack a bundle, or only a
 * README, into an ISO 9660 image with bsdtar and hand it to unpackIntelliJ. They check the result
 * and that the mount folder beside the unpacked copy is gone. The third test adds VM options files
 * one at a time to show which one wins. TempUserHome moves user.home into the test folder, so
 * per-user files written here never touch the real home.
 */
package com.intellij.extras.runner

import com.intellij.extras.command
import java.io.IOException
import java.nio.file.Path
import kotlin.io.path.copyTo
import kotlin.io.path.createDirectories
import kotlin.io.path.exists
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

/**
 * Runs in a JVM whose os.name is "Mac OS X" and whose PATH starts with stubs/ (see pom.xml), so
 * hdiutil is the stand-in there.
 */
class IntelliJMacTest : TempUserHome() {
  /**
   * Writes Contents with an Info.plist whose CFBundleExecutable is idea, an empty MacOS/idea, and
   * bin/idea.vmoptions holding -Xmx750m. It also copies build.txt and product-info.json from
   * stubs/ide into Resources, and returns the same path so callers can chain.
   */
  private fun makeApp(app: Path): Path {
    val contents = app.resolve("Contents")
    // The also block creates Contents before writeText, which does not create missing parent
    // folders.
    contents.resolve("Info.plist").also { it.parent.createDirectories() }.writeText(
      """<?xml version="1.0" encoding="UTF-8"?>
        |<!DOCTYPE plist PUBLIC "-//Apple//DTD PLIST 1.0//EN" "http://www.apple.com/DTDs/PropertyList-1.0.dtd">
        |<plist version="1.0"><dict>
        |  <key>CFBundleName</key><string>Stub</string>
        |  <key>CFBundleExecutable</key><string>idea</string>
        |</dict></plist>""".trimMargin()
    )
    contents.resolve("MacOS").createDirectories().resolve("idea").writeText("")
    contents.resolve("bin").createDirectories().resolve("idea.vmoptions").writeText("-Xmx750m")
    val resources = contents.resolve("Resources").createDirectories()
    // copyTo without overwrite fails when the target already exists, so each bundle path can be
    // built only once per test.
    listOf("build.txt", "product-info.json").forEach { Path.of("stubs/ide", it).copyTo(resources.resolve(it)) }
    return app
  }

  @Test
  fun `unpackIntelliJ mounts a dmg, copies its app, finds the IDE and detaches`() {
    makeApp(tmp.resolve("image/Stub.app"))
    // bsdtar runs inside image, so Stub.app sits at the root of the image rather than under an
    // image folder.
    command(tmp.resolve("image"), "bsdtar", "--format", "iso9660", "-cf", "$tmp/ide.dmg", "Stub.app")
    val ide = unpackIntelliJ(tmp.resolve("ide.dmg"), tmp.resolve("unpacked"))
    // The copy is expected under unpacked, in a folder named after the archive file, with the app
    // inside it.
    val app = tmp.resolve("unpacked/ide.dmg/Stub.app")
    assertEquals(IntelliJExecutable("STUB-243.1234.5", app.resolve("Contents/MacOS/idea"), app.resolve("Contents/bin/idea.vmoptions")), ide)
    // The mount point is named after the archive plus -mount; its absence shows the image was
    // detached and the folder removed after copying.
    assertFalse(tmp.resolve("unpacked/ide.dmg-mount").exists())
  }

  @Test
  fun `an image without an app fails with an IOException and is detached`() {
    tmp.resolve("image").createDirectories().resolve("README").writeText("no app")
    command(tmp.resolve("image"), "bsdtar", "--format", "iso9660", "-cf", "$tmp/empty.dmg", "README")
    assertThrows<IOException> { unpackIntelliJ(tmp.resolve("empty.dmg"), tmp.resolve("unpacked")) }
    // The mount folder must be gone even though unpacking threw.
    assertFalse(tmp.resolve("unpacked/empty.dmg-mount").exists())
  }

  @Test
  fun `the per-user VM options come first, then the one beside the app, then the bundled one`() {
    val app = makeApp(tmp.resolve("apps/Stub.app"))
    assertEquals(app.resolve("Contents/bin/idea.vmoptions"), intelliJExecutableMac(app).vmOptions)
    // A file named after the app plus .vmoptions, in the folder holding the app, outranks the
    // bundled file.
    val besideApp = tmp.resolve("apps/Stub.app.vmoptions").apply { writeText("-Xmx1g") }
    assertEquals(besideApp, intelliJExecutableMac(app).vmOptions)
    // The per-user file under Application Support, in the folder expected for these product files,
    // outranks both earlier ones.
    val perUser = tmp.resolve("home/Library/Application Support/StubVendor/StubIde2024.3").createDirectories()
      .resolve("idea.vmoptions").apply { writeText("-Xmx3g") }
    assertEquals(perUser, intelliJExecutableMac(app).vmOptions)
  }
}
