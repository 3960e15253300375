/*
 * Turns an installer file into an unpacked IDE and an IntelliJExecutable describing it.
 * unpackIntelliJ extracts into unpackDir/<installer name>, choosing the extractor by file suffix
 * and falling back to the host OS. It then hands the folder to the resolver for the host OS and
 * requires that both the executable and the vmoptions file it returns are regular files. The other
 * functions are shared helpers for the Mac and Linux resolvers: build-number reading, launcher
 * lookup, vmoptions fallbacks and product-info.json parsing.
 */
package com.intellij.extras.runner

import com.intellij.extras.common.SystemInfo
import com.intellij.extras.common.process.ExecHost
import com.intellij.extras.common.process.runWithDefaultExec
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.absolutePathString
import kotlin.io.path.exists
import kotlin.io.path.isRegularFile
import kotlin.io.path.name
import kotlin.io.path.readText
import kotlin.streams.toList
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class IntelliJUnpack

private val log: Logger = LoggerFactory.getLogger(IntelliJUnpack::class.java)

/**
 * Lowercased names that findExecutable treats as file-name prefixes of helper binaries rather than
 * the IDE launcher.
 */
internal val knownUtilities = listOf(
  "elevator",
  "format",
  "inspect",
  "rinspect",
  "fsnotifier",
  "launcher",
  "restarter",
  "runnerw",
  "WinProcessListHelper",
  "ltedit",
  "remote-dev-server",
  "jetbrains_client"
).map {it.lowercase()}

internal fun unpackIntelliJ(intelliJInstaller: Path, unpackDir: Path): IntelliJExecutable {
  return runWithDefaultExec { unpackIntelliJ(intelliJInstaller, unpackDir) }
}

internal suspend fun ExecHost.unpackIntelliJ(
  intelliJInstaller: Path,
  unpackDir: Path,
): IntelliJExecutable {
  val fileName = intelliJInstaller.fileName.toString()
  // The target folder is named after the installer file itself, for example unpackDir/idea.tar.gz.
  val target = unpackDir.resolve(fileName)

  // a directory with more than 10 entries is treated as an already unpacked distribution
  val homePath = if (!Files.isDirectory(target) || Files.walk(target).use { it.count() } <= 10) {
    // Files.walk counts the target itself, so a folder with up to nine descendants is wiped and
    // extracted again. Errors while deleting and creating it are ignored.
    runCatching { target.toFile().deleteRecursively() }
    runCatching { target.toFile().mkdirs() }

    try {
      log.info("Extracting $intelliJInstaller")
      // A known suffix decides the extractor; the host OS decides only when the suffix is not
      // recognised.
      when {
        fileName.endsWith(".dmg") -> extractIntelliJDmg(intelliJInstaller, target)
        fileName.endsWith(".exe") -> extractIntelliJExe(intelliJInstaller, target)
        fileName.endsWith(".tar.gz") -> extractIntelliJTarGz(intelliJInstaller, target)
        SystemInfo.isMac -> extractIntelliJDmg(intelliJInstaller, target)
        SystemInfo.isWindows -> extractIntelliJExe(intelliJInstaller, target)
        SystemInfo.isLinux -> extractIntelliJTarGz(intelliJInstaller, target)
        else -> throw IOException("Unsupported IntelliJ installer type: $fileName")
      }
    }
    catch (t: Throwable) {
      // Any failure, including a failed require in an extractor, removes the partial folder and is
      // rethrown as an IOException that keeps the cause.
      runCatching { target.toFile().deleteRecursively() }
      throw IOException("Failed to unpack $intelliJInstaller. ${t.message}", t)
    }

    target
  }
  else {
    // A reused folder is not checked beyond its entry count.
    log.info("$target is not empty, $intelliJInstaller is not unpacked")
    target
  }

  log.info("Looking for IJ executable in $homePath")
  // The resolver depends on the host OS, not on the installer type.
  return when {
    SystemInfo.isLinux -> intelliJExecutableLinuxAfterUnpacking(homePath)
    SystemInfo.isMac -> intelliJExecutableMacAfterUnpacking(homePath)
    SystemInfo.isWindows -> intelliJExecutableWindows(homePath)
    else -> throw IOException("Unsupported IntelliJ distribution type: $homePath")
  }.also { ijExecutable ->
    require(ijExecutable.executable.isRegularFile()) {
      "Resolved IntelliJ path: $ijExecutable is not a file"
    }
    // A failure here is an IllegalArgumentException and is not wrapped in an IOException.
    require(ijExecutable.vmOptions.isRegularFile()) {
      "Resolved IntelliJ vmoptions: $ijExecutable is not a file"
    }
  }
}

fun readFullBuildNumber(buildTxtPath: Path): String {
  require(buildTxtPath.isRegularFile()) {
    "Cannot find IDE build.txt file in $buildTxtPath"
  }
  // Trimmed, so a trailing newline is not part of the build number.
  return buildTxtPath.readText().trim()
}

internal fun findExecutable(suffix: String, binDir: Path): Path {
  val all = Files.list(binDir).use { it.toList() }
  val matched = all.filter { file ->
    val fileName = file.fileName.toString()
    // For the suffix .sh with idea.sh, format.sh and inspect.sh in bin, only idea.sh survives.
    // Exactly one match is required; zero or several matches raise an error listing both sets.
    fileName.endsWith(suffix) && knownUtilities.none { utility -> fileName.startsWith(utility) }
  }
  return matched.singleOrNull() ?: error(
    "Failed to detect IDE executable with $suffix suffix in $binDir:\n" +
    "all files: ${all.joinToString(" ") { "'${it.name}'" }}\n" +
    "matched files: ${matched.joinToString(" ") { "'${it.name}'" }}"
  )
}

/**
 * Turns a missing file into null so callers can chain vmoptions candidates with ?:.
 */
internal fun Path.nullizeVMOptions(): Path? {
  return when {
    exists() -> this
    else -> {
      log.info("No vmoptions at ${toAbsolutePath()}")
      null
    }
  }
}

/**
 * Looks beside the IDE home for a file named after it, for example /apps/ide-home gives
 * /apps/ide-home.vmoptions.
 */
internal fun resolveTBA1PatchedVMOptions(ijHome: Path) = ijHome.parent
  .resolve(ijHome.fileName.toString() + ".vmoptions")
  .nullizeVMOptions()

internal fun IntelliJExecutable.verifyExecutableAndVMOptions(ijHome: Path): IntelliJExecutable {
  require(executable.isRegularFile()) {
    "Failed to resolve executable path under $ijHome"
  }
  require(vmOptions.isRegularFile()) {
    "Failed to resolve the vmoptions path under $ijHome"
  }
  // Returns the receiver so the check can end a construction chain.
  return this
}

/**
 * Returns null when product-info.json is missing or has no dataDirectoryName; a missing vendor
 * only logs a warning and falls back to a fixed name.
 */
internal fun readVendorAndDataDir(productJsonDirectory: Path): Pair<String, String>? {
  val productJson = productJsonDirectory.resolve("product-info.json")

  if (!productJson.exists().also { exists ->
      if (!exists) {
        log.warn("${productJson.absolutePathString()} does not exist")
      }
    }) return null

  val vendorRegex = "\"productVendor\":\\s*\"(.+)\"".toRegex()
  val dataDirRegex = "\"dataDirectoryName\":\\s*\"(.+)\"".toRegex()

  val productJsonText = productJson.readText()
  return (vendorRegex.find(productJsonText)?.groupValues?.get(1)
         ?: run {
           log.warn("Product vendor can not be parsed from ${productJson.absolutePathString()}" )
           "JetBrains"
         })
    .let {
      vendor ->
      vendor to dataDirRegex.find(productJsonText)?.groupValues?.get(1).also {
        dataDir ->
        if (dataDir == null) {
          log.warn("Data directory name can not be parsed from ${productJson.absolutePathString()}")
          // This return exits readVendorAndDataDir from inside the inline also, so the !! below
          // only ever sees a non-null value.
          return null
        }
      }!!
    }
}
