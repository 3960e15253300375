package com.intellij.extras.runner

import java.nio.file.Path
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir

/** Points user.home, where the per-user VM options are looked up, into the test's temporary folder. */
abstract class TempUserHome {
  @TempDir
  lateinit var tmp: Path
  private val userHome = System.getProperty("user.home")

  @BeforeEach
  fun setUserHome() {
    System.setProperty("user.home", tmp.resolve("home").toString())
  }

  @AfterEach
  fun restoreUserHome() {
    System.setProperty("user.home", userHome)
  }
}
