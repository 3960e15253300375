/*
 * Extracts an archive on Windows by copying the bundled 7z.exe and 7z.dll into a temporary
 * directory and running that executable through ExecHost. unpackWithSevenZip first calls
 * resolve7zip to fill that directory, then clears the target and runs the extraction. It deletes a
 * partly filled target if extraction throws, and deletes the temporary directory on every exit.
 */
package com.intellij.extras.common.unpack

import com.intellij.extras.common.SystemInfo
import com.intellij.extras.common.plus
import com.intellij.extras.common.process.ExecHost
import com.intellij.extras.common.process.ExecParams
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

suspend fun ExecHost.unpackWithSevenZip(
    archive: Path,
    unpackDir: Path
) {
    require(SystemInfo.isWindows) { "Only Windows OS is supported with 7z" }
    // The temporary directory's name is derived from unpackDir plus the current millisecond time.
    val sevenZipCache = unpackDir + "-tmp-${System.currentTimeMillis()}"
    runCatching { sevenZipCache.toFile().deleteRecursively() }
    runCatching { sevenZipCache.toFile().mkdirs() }
    try {
        val sevenZipToolExe = resolve7zip(sevenZipCache)

        runCatching { unpackDir.toFile().deleteRecursively() }
        runCatching { unpackDir.toFile().mkdirs() }
        try {
            // "x" extracts with full paths, "-y" answers yes to every prompt, and "-o" (no space
            // before the path) sets the output directory; the run is limited to 15 minutes.
            exec(
                ExecParams(
                    "unpack-zip",
                    unpackDir,
                    Duration.ofMinutes(15),
                    executable = sevenZipToolExe.toAbsolutePath().toString(),
                    args = listOf(
                        "x", "-y",
                        "-o${unpackDir.toAbsolutePath()}",
                        archive.toAbsolutePath().toString()
                    )
                )
            )
        } catch (t: Throwable) {
            runCatching { unpackDir.toFile().deleteRecursively() }
            throw t
        }
    } finally {
        // Runs after both success and failure, so the copied binaries are removed before the call
        // returns.
        runCatching { sevenZipCache.toFile().deleteRecursively() }
    }
}

/**
 * Returns the path of 7z.exe, the first list entry; 7z.dll is copied beside it, but its path is
 * dropped.
 */
fun resolve7zip(sevenZipCache: Path): Path {
    Files.createDirectories(sevenZipCache)
    return listOf(
        "7z.exe",
        "7z.dll"
    ).map { filename ->
        val resourceStream = SevenZipHolder::class.java.classLoader.getResourceAsStream("7zip_binaries/$filename")
            ?: throw IOException("Failed to resolve $filename from resources")
        val targetPath = sevenZipCache.resolve(filename)
        resourceStream.use {
            // Files already present are kept, since Files.copy without options throws when the
            // target exists.
            if (!Files.exists(targetPath)) {
                try {
                    Files.copy(
                        resourceStream,
                        targetPath
                    )
                } catch (t: Throwable) {
                    // Removes a partly written file so that a later call does not skip it as
                    // already present.
                    Files.deleteIfExists(targetPath)
                    throw t
                }
            }
        }
        targetPath
    }.first()
}
