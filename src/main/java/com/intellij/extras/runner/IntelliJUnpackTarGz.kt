/*
 * Linux counterpart of the macOS DMG handling. extractIntelliJTarGz checks the suffix and host OS
 * before unpacking, and intelliJExecutableLinux locates the IDE in the result. It takes the single
 * subfolder that has a bin folder, reads build.txt, finds the one launcher .sh script and derives
 * its vmoptions name. A file under ~/.config/<vendor>/<dataDir> or a sibling of the home folder
 * takes precedence over that name.
 */
package com.intellij.extras.runner

import com.intellij.extras.common.SystemInfo
import com.intellij.extras.common.process.ExecHost
import com.intellij.extras.common.unpack.unpackTarGz
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.streams.toList
import org.slf4j.LoggerFactory

internal class IntelliJUnpackTarGz

suspend fun ExecHost.extractIntelliJTarGz(tarGzFile: Path, targetDir: Path) {
  require(tarGzFile.fileName.toString().endsWith(".tar.gz")) {
    "File $tarGzFile must be a .tar.gz archive"
  }
  // Both checks throw IllegalArgumentException before anything is unpacked.
  require(SystemInfo.isLinux) {
    "Unpacking a .tar.gz is supported only on Linux"
  }
  unpackTarGz(tarGzFile, targetDir)
}

private val log = LoggerFactory.getLogger(IntelliJUnpackTarGz::class.java)

private fun resolveAppDir(dir: Path): Path {
  // Picks the only subfolder that contains bin, typically the archive's top folder; none or
  // several raise an IOException.
  val appDirs = Files.list(dir).use { list ->
    list.filter { Files.isDirectory(it) }
      .filter { Files.isDirectory(it.resolve("bin")) }
      .toList()
  }
  return appDirs.singleOrNull() ?: throw IOException("Failed to resolve a single app directory under $dir: ${appDirs}")
}

fun intelliJExecutableLinuxAfterUnpacking(ijDir: Path): IntelliJExecutable {
  return intelliJExecutableLinux(resolveAppDir(ijDir))
}

fun intelliJExecutableLinux(ijHome: Path): IntelliJExecutable {
  require(SystemInfo.isLinux) { "Only Linux is supported" }
  val buildNumber = readFullBuildNumber(ijHome.resolve("build.txt"))
  val executablePath = findExecutable(".sh", ijHome.resolve("bin"))
  // For bin/idea.sh this is bin/idea64.vmoptions.
  val originalVMOptionsFile = executablePath.parent.resolve(executablePath.fileName.toString().removeSuffix(".sh") + "64.vmoptions")
  // A patched vmoptions file, if one exists, takes precedence over the one shipped with the application.
  val patchedVMOptionsFile = resolveTBA2PatchedVMOptions(ijHome, originalVMOptionsFile) ?: resolveTBA1PatchedVMOptions(ijHome)
  // Fails unless the launcher and the chosen vmoptions path are regular files.
  return IntelliJExecutable(
    fullBuildNumber = buildNumber,
    executable = executablePath,
    vmOptions = patchedVMOptionsFile ?: originalVMOptionsFile,
  ).verifyExecutableAndVMOptions(ijHome)
}

private fun resolveTBA2PatchedVMOptions(ijHome: Path, originalVMOptionsFile: Path): Path? {
  val userHome = System.getProperty("user.home")
  if (userHome == null) {
    log.warn("There is no value for user.home property")
    return null
  }
  // Unlike on macOS, product-info.json is read directly from the IDE home.
  val (vendor, dataDir) = readVendorAndDataDir(ijHome) ?: return null
  return Paths.get(userHome)
    .resolve(".config")
    .resolve(vendor)
    .resolve(dataDir)
    .resolve(originalVMOptionsFile.fileName)
    .nullizeVMOptions()
}
