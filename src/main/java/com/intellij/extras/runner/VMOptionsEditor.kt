/*
 * Buffers vmoptions lines in memory. loadLines appends a file, the edit methods remove lines and
 * append new ones at the end, and saveLines writes the whole buffer, so the same content can go to
 * several files.
 */
package com.intellij.extras.runner

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.readLines
import kotlin.io.path.writeLines

/**
 * Edits the lines of a vmoptions file: one option a line, '#' starts a comment.
 */
internal class VMOptionsEditor {
  private val lines = mutableListOf<String>()

  fun loadLines(file: Path) {
    lines += file.readLines()
  }

  fun separatorSection(title: String) {
    lines += "# $title"
  }

  fun removeVMOption(prefix: String) {
    lines.removeAll { it.startsWith(prefix) }
  }

  fun addVMOption(option: String) {
    lines += option
  }

  fun removeProperty(name: String) {
    // Catches bare -Dname and -Dname=value but keeps -Dname.other, e.g. removeProperty("a") leaves
    // -Da.b=1.
    lines.removeAll { it == "-D$name" || it.startsWith("-D$name=") }
  }

  fun setProperty(name: String, value: Any) {
    // Removing first leaves a single line per property, now placed after the latest section
    // header.
    removeProperty(name)
    lines += "-D$name=$value"
  }

  fun setXmx(value: String) {
    removeVMOption("-Xmx")
    lines += "-Xmx$value"
  }

  fun saveLines(file: Path): VMOptionsEditor {
    file.parent?.let { Files.createDirectories(it) }
    file.writeLines(lines)
    return this
  }
}
