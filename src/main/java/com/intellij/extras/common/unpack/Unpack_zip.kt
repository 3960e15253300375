/*
 * Extracts a zip archive into a freshly emptied directory, using unzip on Linux and macOS and
 * 7-Zip on Windows, and deletes that directory before rethrowing if extraction fails.
 */
package com.intellij.extras.common.unpack

import com.intellij.extras.common.SystemInfo
import com.intellij.extras.common.process.ExecHost
import com.intellij.extras.common.process.ExecParams
import java.nio.file.Path
import java.time.Duration

suspend fun ExecHost.unpackZip(
    archive: Path,
    unpackDir: Path
) {
    runCatching { unpackDir.toFile().deleteRecursively() }
    runCatching { unpackDir.toFile().mkdirs() }
    runCatching {
        when {
            // unzip gets only the archive path, so files land in the working directory, which is
            // unpackDir.
            SystemInfo.isLinux || SystemInfo.isMac -> exec(
                ExecParams(
                    presentablePurpose = "extract-unzip",
                    workDir = unpackDir,
                    timeout = Duration.ofMinutes(15),
                    executable = "unzip",
                    args = listOf(archive.toAbsolutePath().toString())
                )
            )
            SystemInfo.isWindows -> unpackWithSevenZip(archive, unpackDir)
            else -> error("Unsupported OS to unpack archive")
        }
    }.onFailure {
        // Partial output is removed before the original error propagates.
        runCatching { unpackDir.toFile().deleteRecursively() }
        throw it
    }
}
