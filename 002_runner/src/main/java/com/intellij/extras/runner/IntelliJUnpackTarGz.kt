package com.intellij.extras.runner

import com.intellij.extras.common.SystemInfo
import com.intellij.extras.common.process.ExecHost
import com.intellij.extras.common.unpack.unpackTarGz
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.toList

suspend fun ExecHost.extractIntelliJTarGz(tarGzFile: Path, targetDir: Path) {
  // Only the file name suffix is checked, so an archive named ".tgz" is rejected.
  require(tarGzFile.fileName.toString().endsWith(".tar.gz")) { "File $tarGzFile must be a .tar.gz archive" }
  // Both checks run before unpacking, so a rejected call never reaches unpackTarGz.
  require(SystemInfo.isLinux()) { "Unpacking a .tar.gz is supported only on Linux" }

  unpackTarGz(this, tarGzFile, targetDir)
}

/**
 * Exactly one subdirectory that itself holds "bin" must exist; finding none or several throws an
 * IOException listing every candidate.
 */
private fun resolveAppDir(dir: Path): Path {
  val appDirs = Files.list(dir).filter {
    Files.isDirectory(it)
  }.filter {
    Files.isDirectory(it.resolve("bin"))
  }.toList()
  return appDirs.singleOrNull()
         ?: throw IOException("Failed to resolve a single app directory under $dir: $appDirs")
}

fun intelliJExecutableLinuxAfterUnpacking(ijDir: Path): IntelliJExecutable {
  // the archive is expected to hold the IDE in a single top-level directory containing "bin"
  val ijHome = resolveAppDir(ijDir)
  return intelliJExecutableLinux(ijHome)
}

fun intelliJExecutableLinux(ijHome: Path): IntelliJExecutable {
  require(SystemInfo.isLinux()) { "Only Linux is supported" }
  val buildInfoFile = ijHome.resolve("build.txt")
  val productBuildNumber = readFullBuildNumber(buildInfoFile)
  val executablePath = findExecutable(".sh", ijHome.resolve("bin"))
  // /some/intellij/bin/idea.sh -> idea64.vmoptions
  val origVMOptionsPath = executablePath.parent.resolve(executablePath.fileName.toString().removeSuffix(".sh") + "64.vmoptions")
  val patchedVMOptionsPath = resolvePatchedVMOptions(ijHome)
  val intelliJExecutable = IntelliJExecutable(
    productBuildNumber,
    executablePath,
    origVMOptionsPath,
    patchedVMOptionsPath
  )
  // Callers receive whatever verification returns, not necessarily the instance built above.
  return verifyExecutableAndVMOptions(intelliJExecutable, ijHome)
}
