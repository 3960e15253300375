package com.intellij.extras.runner

internal class IntelliJUnpack
