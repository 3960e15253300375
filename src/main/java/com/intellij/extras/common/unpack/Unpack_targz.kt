/*
 * Extracts a gzip-compressed tar archive into a freshly emptied directory using an external tool
 * run by the receiving ExecHost. Linux and macOS use one tar call; Windows uses two 7-Zip passes,
 * first removing the gzip layer into a temporary path, then unpacking the single tar found there.
 * Any failure deletes the target directory and rethrows.
 */
package com.intellij.extras.common.unpack

import com.intellij.extras.common.SystemInfo
import com.intellij.extras.common.plus
import com.intellij.extras.common.process.ExecHost
import com.intellij.extras.common.process.ExecParams
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import kotlin.streams.toList

suspend fun ExecHost.unpackTarGz(
    archive: Path,
    unpackDir: Path
) {
    // Wipe and recreate the target; errors here are ignored and only surface once extraction
    // fails.
    runCatching { unpackDir.toFile().deleteRecursively() }
    runCatching { unpackDir.toFile().mkdirs() }
    runCatching {
        when {
            SystemInfo.isLinux || SystemInfo.isMac -> exec(
                ExecParams(
                    presentablePurpose = "extract-tar",
                    workDir = unpackDir,
                    timeout = Duration.ofMinutes(15),
                    executable = "tar",
                    args = listOf(
                        "-z", "-x",
                        "-f", archive.toAbsolutePath().toString(),
                        "-C", unpackDir.toAbsolutePath().toString()
                    )
                )
            )
            SystemInfo.isWindows -> {
                // 7-Zip unpacks in two steps: the gzip layer into a temporary location, then the tar itself
                val pureTar = archive + "-7zip-tmp${System.currentTimeMillis()}.tar"
                try {
                    unpackWithSevenZip(archive = archive, unpackDir = pureTar)
                    val allFiles = Files
                        .walk(pureTar)
                        .use { walk -> walk.filter { Files.isRegularFile(it) }.toList() }
                    // single() throws unless the first pass left exactly one regular file.
                    val tarFile = allFiles.single()
                        ?: error("failed to find 7zip file: $allFiles")
                    unpackWithSevenZip(archive = tarFile, unpackDir = unpackDir)
                } finally {
                    // Runs on success or failure, so the intermediate tar never lingers.
                    runCatching { pureTar.toFile().deleteRecursively() }
                }
            }
            else -> error("Unsupported OS to unpack archive")
        }
    }.onFailure {
        // Drop partial output, then rethrow the original error.
        runCatching { unpackDir.toFile().deleteRecursively() }
        throw it
    }
}
