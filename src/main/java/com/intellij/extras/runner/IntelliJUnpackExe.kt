/*
 * Windows-only helpers. One unpacks an .exe installer with 7-Zip through an ExecHost. The other
 * finds an installed IDE's build number, 64-bit launcher and VM options file.
 */
package com.intellij.extras.runner

import com.intellij.extras.common.SystemInfo
import com.intellij.extras.common.plus
import com.intellij.extras.common.process.ExecHost
import com.intellij.extras.common.unpack.unpackWithSevenZip
import java.nio.file.Path
import java.nio.file.Paths
import kotlin.io.path.div
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Empty class used only to name the logger below.
 */
internal class IntelliJUnpackExe

private val log: Logger = LoggerFactory.getLogger(IntelliJUnpackExe::class.java)

suspend fun ExecHost.extractIntelliJExe(exeFile: Path, targetDir: Path) {
  // Both checks throw IllegalArgumentException before anything is unpacked.
  require(exeFile.fileName.toString().endsWith(".exe")) { "File $exeFile must be a NSIS .exe installer" }
  require(SystemInfo.isWindows) { "Unpacking a NSIS .exe installer supported only on Windows" }
  unpackWithSevenZip(exeFile, targetDir)
}

/**
 * Reads build.txt and looks in bin for a launcher matching 64.exe.
 */
fun intelliJExecutableWindows(ijHome: Path): IntelliJExecutable {
  require(SystemInfo.isWindows) { "Only Windows is supported" }

  val infoFile = ijHome / "build.txt"
  val fullBuildNumber = readFullBuildNumber(infoFile)

  val binDir = ijHome / "bin"
  val executable = findExecutable("64.exe", binDir)

  val originalVMOptionsFile = executable + ".vmoptions"
  val tbaVMOptionsFile = resolveTBA2PatchedVMOptions(ijHome, originalVMOptionsFile)
  // Precedence is the TBA2 file, then the TBA1 result, then the .vmoptions file next to the
  // launcher.
  val patchedVMOptionsFile = tbaVMOptionsFile ?: resolveTBA1PatchedVMOptions(ijHome)
  val vmOptionsFile = patchedVMOptionsFile ?: originalVMOptionsFile

  return IntelliJExecutable(
    fullBuildNumber = fullBuildNumber,
    executable = executable,
    vmOptions = vmOptionsFile
  ).verifyExecutableAndVMOptions(ijHome)
}

// Looks for the VM options file under %APPDATA%/<vendor>/<dataDir>
private fun resolveTBA2PatchedVMOptions(ijHome: Path, originalVMOptionsFile: Path): Path? {
  val appData = System.getenv("APPDATA")
  if (appData == null) {
    log.warn("There is no value for APPDATA env variable")
    return null
  }
  // A null here makes the caller fall back to the next option.
  val (vendor, dataDir) = readVendorAndDataDir(ijHome) ?: return null
  val directory = Paths.get(appData) / vendor / dataDir
  val file = directory / originalVMOptionsFile.fileName
  return file.nullizeVMOptions()
}
