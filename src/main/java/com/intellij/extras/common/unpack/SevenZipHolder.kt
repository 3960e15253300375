/*
 * Declares an empty internal class; resolve7zip uses its class loader to find bundled resources.
 */
package com.intellij.extras.common.unpack

internal class SevenZipHolder
