package com.intellij.extras.common

import java.nio.file.Path

/**
 * The sibling whose name is this one's with the suffix appended: dir + "-mount" is dir-mount.
 */
operator fun Path.plus(suffix: String): Path = resolveSibling(fileName.toString() + suffix)
