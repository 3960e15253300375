/*
 * Deletes and recreates the unpack directory, runs the caller's Unix or Windows action for the
 * current platform, and deletes the directory again if anything throws.
 */
package com.intellij.extras.common.unpack

import com.intellij.extras.common.SystemInfo
import java.nio.file.Path

inline fun unpackBase(
    unpackDir: Path,
    actionUnix: () -> Unit,
    actionWindows: () -> Unit
) {
    // Failures here are swallowed, so the action still runs even if the directory could not be
    // cleared or created.
    runCatching { unpackDir.toFile().deleteRecursively() }
    runCatching { unpackDir.toFile().mkdirs() }
    try {
        when {
            SystemInfo.isLinux || SystemInfo.isMac -> actionUnix()
            SystemInfo.isWindows -> actionWindows()
            else -> error("Unsupported OS to unpack archive")
        }
    } catch (t: Throwable) {
        runCatching { unpackDir.toFile().deleteRecursively() }
        throw t
    }
}
