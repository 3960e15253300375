package com.intellij.extras.runner

/**
 * Serves as the logger category for the functions in IntelliJUnpackExeKt.
 */
internal class IntelliJUnpackExe
