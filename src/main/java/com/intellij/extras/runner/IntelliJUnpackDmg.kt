/*
 * Extracts a macOS disk image and locates the IDE inside the resulting .app bundle.
 * extractIntelliJDmg attaches the image read-only at the sibling folder <target>-mount with
 * hdiutil, copies its single .app into the target with cp -R, and detaches it on both the success
 * and failure paths. intelliJExecutableMac then reads the build number from
 * Contents/Resources/build.txt and the executable name from Info.plist. It picks the vmoptions
 * file from, in order, the per-user Application Support folder, a file beside the bundle, or the
 * bundle's own Contents/bin.
 */
package com.intellij.extras.runner

import com.intellij.extras.common.SystemInfo
import com.intellij.extras.common.plus
import com.intellij.extras.common.process.ExecHost
import com.intellij.extras.common.process.ExecParams
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import org.w3c.dom.Element
import org.w3c.dom.NodeList
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import java.time.Duration
import javax.xml.parsers.DocumentBuilderFactory
import kotlin.streams.toList

internal class IntelliJUnpackDmg

private val log: Logger = LoggerFactory.getLogger(IntelliJUnpackDmg::class.java)

suspend fun ExecHost.extractIntelliJDmg(dmgFile: Path, targetDir: Path) {
    // These require checks throw IllegalArgumentException, which unpackIntelliJ wraps into an
    // IOException.
    require(dmgFile.fileName.toString().endsWith(".dmg")) { "File $dmgFile must be a macOS DMG" }
    require(SystemInfo.isMac) { "Unpacking a DMG is supported only on macOS" }
    // The plus operator makes a sibling, so /x/idea.dmg becomes /x/idea.dmg-mount.
    val mountDir = targetDir + "-mount"
    try {
        mountDmg(targetDir, mountDir, dmgFile)

        val appDir = resolveAppDir(mountDir)
        // For a mounted Foo.app the copy lands at targetDir/Foo.app.
        val targetAppDir = targetDir.resolve(appDir.fileName.toString())

        // The copy runs in the target folder with a ten-minute limit and the inherited
        // environment, since the environment function is null.
        exec(
            ExecParams(
                "copy-dmg", targetDir, Duration.ofMinutes(10), null,
                "cp", listOf("-R", appDir.toString(), targetAppDir.toString())
            )
        )
    } catch (e: Throwable) {
        // Detaching runs even if mounting failed, and its own errors are swallowed, so the
        // original exception is the one that propagates.
        unmountDmg(targetDir, mountDir)
        throw e
    }
    unmountDmg(targetDir, mountDir)
}

private fun resolveAppDir(dir: Path): Path {
    // Only directory entries ending in .app count; anything other than exactly one raises an
    // IOException listing them.
    val appDirs = Files.list(dir).use { list ->
        list.filter { it.fileName.toString().endsWith(".app") }
            .filter { Files.isDirectory(it) }
            .toList()
    }
    return appDirs.singleOrNull() ?: throw IOException("Failed to resolve a single .app directory under $dir: $appDirs")
}

private suspend fun ExecHost.mountDmg(targetDir: Path, mountDir: Path, dmgFile: Path) {
    try {
        // Attaches without opening a window, without a filesystem check and hidden from the
        // Finder, at the explicit mountpoint.
        exec(
            ExecParams(
                "hdiutil", targetDir, Duration.ofMinutes(10), null,
                "hdiutil", listOf(
                    "attach", "-readonly", "-noautoopen", "-noautofsck", "-nobrowse",
                    "-mountpoint", mountDir.toString(), dmgFile.toString()
                )
            )
        )
    } catch (t: Throwable) {
        throw IOException("Failed to mount $dmgFile. ${t.message}.", t)
    }
}

private suspend fun ExecHost.unmountDmg(targetDir: Path, mountDir: Path) {
    // failures while detaching are ignored
    runCatching {
        // -force detaches even while files on the image are still open.
        exec(
            ExecParams(
                "hdiutil", targetDir, Duration.ofMinutes(10), null,
                "hdiutil", listOf("detach", "-force", mountDir.toString())
            )
        )
    }
}

fun intelliJExecutableMacAfterUnpacking(ijDir: Path): IntelliJExecutable {
    // ijDir is the extraction target, which holds the copied .app.
    return intelliJExecutableMac(resolveAppDir(ijDir))
}

fun intelliJExecutableMac(ijHome: Path): IntelliJExecutable {
    // build.txt
    require(SystemInfo.isMac) { "Only mac is supported" }
    val fullBuildNumber = readFullBuildNumber(ijHome.resolve("Contents").resolve("Resources").resolve("build.txt"))

    // Contents/Info.plist
    val executableName = processInfoPlist(ijHome, "CFBundleExecutable")

    // Contents/MacOS/<executable>
    val executablePath = ijHome.resolve("Contents").resolve("MacOS").resolve(executableName)

    // Contents/bin/<executable>.vmoptions
    val originalVMOptionsFile = ijHome.resolve("Contents").resolve("bin")
        .resolve("${executablePath.fileName}.vmoptions")

    // The per-user file is tried first and the sibling file second; each yields null when absent.
    val patchedVMOptionsFile = resolveTBA2PatchedVMOptions(ijHome, originalVMOptionsFile)
        ?: resolveTBA1PatchedVMOptions(ijHome)

    val vmOptionsFile = patchedVMOptionsFile ?: originalVMOptionsFile
    // Construction fails unless both the executable and the chosen vmoptions path are regular
    // files.
    return IntelliJExecutable(fullBuildNumber, executablePath, vmOptionsFile)
        .verifyExecutableAndVMOptions(ijHome)
}

private fun processInfoPlist(appDir: Path, keyName: String): String {
    val infoPlistFile = appDir.resolve("Contents").resolve("Info.plist")
    // External entities and external DTD loading are turned off, so parsing reads only the plist
    // file itself.
    val factory = DocumentBuilderFactory.newInstance()
    factory.setValidating(false)
    factory.setIgnoringElementContentWhitespace(true)
    factory.setXIncludeAware(false)
    factory.setNamespaceAware(false)
    factory.setFeature("http://xml.org/sax/features/external-general-entities", false)
    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false)
    factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)

    val builder = factory.newDocumentBuilder()
    val infoPlist = builder.parse(infoPlistFile.toFile()).documentElement
    // Dict elements, nested ones included, are scanned in document order, and only element
    // children are compared. For <key>CFBundleExecutable</key><string>idea</string> the result is
    // idea.
    infoPlist.getElementsByTagName("dict").toElementList().forEach { d ->
        val children = d.childNodes.toElementList().toTypedArray()
        children.forEachIndexed { i, e ->
            if (e.tagName == "key" && e.textContent == keyName)
                // A non-local return from processInfoPlist out of the inline forEach calls.
                return children[i + 1].textContent.trim()
        }
    }
    throw IllegalStateException("Failed to resolve $keyName in $infoPlistFile")
}

/**
 * Checks ~/Library/Application Support/<vendor>/<dataDir>/<vmoptions name>. It returns null if
 * user.home is unset, product-info.json cannot be read or the file does not exist.
 */
private fun resolveTBA2PatchedVMOptions(ijHome: Path, originalVMOptionsFile: Path): Path? {
    val userHome = System.getProperty("user.home")
    if (userHome == null) {
        log.warn("There is no value for user.home property")
        return null
    }
    val (vendor, dataDir) = readVendorAndDataDir(ijHome.resolve("Contents").resolve("Resources")) ?: return null
    val path = Paths.get(userHome)
        .resolve("Library")
        .resolve("Application Support")
        .resolve(vendor)
        .resolve(dataDir)
    val result = path.resolve(originalVMOptionsFile.fileName)
    return result.nullizeVMOptions()
}

/**
 * Keeps only Element nodes, dropping text and comment nodes between plist tags.
 */
private fun NodeList.toElementList(): List<Element> = (0 until length)
    .map { item(it) }
    .filterIsInstance<Element>()
