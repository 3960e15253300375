package com.intellij.extras.runner

import java.nio.file.Path

/**
 * Equality and hashing compare all four fields, both option paths included.
 */
data class IntelliJExecutable(
        val fullBuildNumber: String,
        val executable: Path,
        val originalVMOptions: Path,
        val patchedVMOptions: Path
)
