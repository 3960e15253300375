/*
 * Starts an IDE executable inside a fresh, timestamped directory tree and later packs that run's
 * logs. runIntelliJ gets an ExecParams and a log folder from createIntelliJRunParams. That helper
 * creates the log, config, plugins and system folders, writes an edited copy of the IDE's
 * vmoptions file and builds an environment function that points <CODE>_VM_OPTIONS at the copy.
 * runIntelliJ applies that function to the caller's environment only just before execWithCode. The
 * IntelliJRunResult it returns holds the exit code and log folder, which checkSuccessful and
 * zipLogs read.
 */
package com.intellij.extras.runner

import com.intellij.extras.common.process.ExecParams
import com.intellij.extras.common.process.execWithCode
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.absolutePathString
import kotlin.io.path.name
import kotlin.io.path.writeText
import org.slf4j.LoggerFactory

internal class IntelliJRunner

private val log = LoggerFactory.getLogger(IntelliJRunner::class.java)

/**
 * Throws IllegalStateException through check when isSuccessful is false, naming the log folder so
 * the failure can be traced.
 */
fun IntelliJRunResult.checkSuccessful(activity: String) {
    check(isSuccessful) {
        "Non-zero exit code during $activity, see logs in ${logsDir.toAbsolutePath()}"
    }
}

fun runIntelliJ(
    ide: IntelliJExecutable,
    opts: IntelliJOptions,
    args: List<String>,
    timeout: Duration,
    tempRoot: Path,
    defaultConfigDirectory: Boolean,
    env: Map<String, String> = System.getenv(),
): IntelliJRunResult {
    // Destructured in construction order, so the first value is the ExecParams and the second is
    // the log folder.
    val (execParams, logsDir) =
        createIntelliJRunParams(ide, opts, args, timeout, tempRoot, defaultConfigDirectory)
    log.info("Starting ${ide.fullBuildNumber} with ${args}...")
    val code = with(execParams) {
        // Inside with, the names args and timeout resolve to this function's own parameters, which
        // match execParams.args and execParams.timeout by construction. A null environment
        // function passes env through unchanged.
        execWithCode(presentablePurpose, workDir, timeout, environmentVariables?.invoke(env) ?: env, listOf(executable) + args)
    }
    log.info("${ide.fullBuildNumber} completed with code: $code")
    return IntelliJRunResult(
        exitCode = code,
        logsDir = logsDir
    )
}

private fun createIntelliJRunParams(
    ide: IntelliJExecutable,
    opts: IntelliJOptions,
    args: List<String>,
    timeout: Duration,
    tempRoot: Path,
    defaultConfigDirectory: Boolean,
): IntelliJRunParams {
    // The millisecond timestamp gives each run its own folder; a creation error is ignored here
    // and only shows up when a file is later written inside it.
    val baseDir = tempRoot.resolve("ij-tmp-${System.currentTimeMillis()}")
    runCatching { Files.createDirectories(baseDir) }

    val fullIntelliJArgs = listOf(ide.executable.toString()) + args

    val ideaLogFolder = baseDir.resolve("log")
    val configDir = baseDir.resolve("config")
    val pluginsDir = baseDir.resolve("plugins")
    val systemDir = baseDir.resolve("system")
    // This resolves to the same folder as systemDir, so the TEMP, TMP and TMPDIR variables point
    // into the system folder.
    val tempDir = baseDir.resolve("system")
    // tempDir needs no entry of its own because it is the system folder created here.
    listOf(ideaLogFolder, configDir, pluginsDir, systemDir).forEach { dir ->
        runCatching { Files.createDirectories(dir) }
    }

    val originalVMOptions = ide.vmOptions
    val editor = VMOptionsEditor()
    log.info("Using ${originalVMOptions.absolutePathString()} as a vmoptions source")
    // The user's removals and additions from opts are applied first, and the fixed defaults follow
    // in their own separator section.
    editor.loadLines(originalVMOptions)
    editor.separatorSection("IntelliJ Runner")
    opts.vmOptionPrefixesToRemove.forEach { prefix ->
        editor.removeVMOption(prefix)
    }
    opts.vmOptionsToAdd.forEach { option ->
        editor.addVMOption(option)
    }
    opts.systemPropertiesToRemove.forEach { property ->
        editor.removeProperty(property)
    }
    opts.systemPropertiesToAdd.forEach { (key, value) ->
        editor.setProperty(key, value)
    }

    if (opts.xmx != null) {
        editor.setXmx(opts.xmx)
    }

    editor.separatorSection("IntelliJ Runner Defaults")
    editor.setProperty("java.awt.headless", true)

    editor.setProperty("ide.no.platform.update", true)
    // When defaultConfigDirectory is true, config and plugin paths are left to the IDE, although
    // the folders are still created above.
    if (!defaultConfigDirectory) {
        editor.setProperty("idea.config.path", configDir.toString())
        editor.setProperty("idea.plugins.path", pluginsDir.toString())
    }
    editor.setProperty("idea.system.path", systemDir.toString())
    editor.setProperty("idea.log.path", ideaLogFolder.toString())
    editor.setProperty("ide.browser.jcef.enabled", "false")
    // The JVM temp directory is the base folder, unlike the TEMP variables, which point at the
    // system folder.
    editor.setProperty("java.io.tmpdir", baseDir.toString())
    editor.setProperty("vcs.log.index.git", false)
    // Heap dumps and JVM crash files go into the log folder so zipLogs includes them.
    editor.addVMOption("-XX:+HeapDumpOnOutOfMemoryError")
    editor.addVMOption("-XX:HeapDumpPath=${ideaLogFolder}")
    editor.addVMOption("-XX:+CrashOnOutOfMemoryError")
    editor.addVMOption("-XX:ErrorFile=${ideaLogFolder}")

    // The product code is the vmoptions file name without the (64)(.exe).vmoptions suffix
    val productCode = ide.vmOptions.let {
        // Suffixes are tried from longest to shortest, and substringBefore returns "" when a
        // suffix is absent. For idea64.vmoptions the first two tries give "", the third gives
        // "idea", and the result is IDEA. Trying ".vmoptions" first would have given idea64.
        val name = it.name
        name.substringBefore("64.exe.vmoptions", "")
            .ifEmpty { name.substringBefore(".exe.vmoptions", "") }
            .ifEmpty { name.substringBefore("64.vmoptions", "") }
            .ifEmpty { name.substringBefore(".vmoptions", "") }
            .ifEmpty { error("Product code can not be determined from ${it.absolutePathString()}") }
            .uppercase()
    }
    // The copy keeps the original file name but lives in the base folder.
    val vmOptsFile = baseDir.resolve(ide.vmOptions.name)
    log.info("Passing vmoptions via ${productCode}_VM_OPTIONS=${vmOptsFile.absolutePathString()}")
    // The same edited lines are also saved into the log folder as vmoptions.txt so they end up in
    // the zipped logs.
    editor.saveLines(vmOptsFile)
        .saveLines(ideaLogFolder.resolve("vmoptions.txt"))
    // One argument per line, starting with the executable path.
    ideaLogFolder.resolve("args.txt").writeText(fullIntelliJArgs.joinToString("\n"))

    // The filter drops every inherited name containing VM_OPTIONS, and <CODE>_VM_OPTIONS is added
    // afterwards, so the run always uses the edited copy. The full environment is logged to
    // env.txt sorted by key, and any write error is ignored.
    val processEnvironment: (Map<String, String>) -> Map<String, String> = { orig ->
        val actualEnv = filterEnvironmentVariables(opts, orig, tempDir) +
                mapOf("${productCode}_VM_OPTIONS" to vmOptsFile.absolutePathString())
        runCatching {
            // Created again here so that writing env.txt does not depend on the earlier, unchecked
            // creation.
            Files.createDirectories(ideaLogFolder)
            ideaLogFolder.resolve("env.txt")
                .writeText(actualEnv.entries.sortedBy { it.key }.joinToString("\n") { (k, v) -> "$k=$v" })
        }
        actualEnv
    }
    // The executable and its arguments are split back out of fullIntelliJArgs, and the process
    // runs with the base folder as its working directory.
    return IntelliJRunParams(ExecParams(
        presentablePurpose = "IJ",
        workDir = baseDir,
        timeout = timeout,
        environmentVariables = processEnvironment,
        executable = fullIntelliJArgs.first(),
        args = fullIntelliJArgs.drop(1),
    ), ideaLogFolder)
}

/**
 * Only regular files get entries, and directories appear only as parts of entry names.
 * newOutputStream replaces any existing target file.
 */
fun IntelliJRunResult.zipLogs(targetFile: Path) {
    // Errors are ignored, including the one raised when targetFile has no parent.
    runCatching {
        Files.createDirectories(targetFile.parent)
    }
    Files.newOutputStream(targetFile).buffered(512 * 1024).use { outputStream ->
        ZipOutputStream(outputStream).use { zip ->
            Files.walk(logsDir)
                .filter { Files.isRegularFile(it) }
                .use { walk ->
                    for (file in walk.iterator()) {
                        // Entry names are relative to the log folder with forward slashes, so a
                        // Windows path sub\a.txt becomes sub/a.txt.
                        val name = logsDir.relativize(file)
                            .toString()
                            .replace("\\", "/")
                        val zipEntry = ZipEntry(name)
                        zip.putNextEntry(zipEntry)
                        // The next putNextEntry closes this entry, and closing the stream closes
                        // the last one.
                        Files.copy(file, zip)
                    }
                }
        }
    }
}

// Drops every variable whose name contains one of the listed parts (case-insensitive)
private fun filterEnvironmentVariables(opts: IntelliJOptions, env: Map<String, String>, tempDir: Path): Map<String, String> {
    // Matching is substring-based, so "SSH" also removes SSH_AUTH_SOCK and "LC" removes LC_ALL.
    val nameInfixesToRemove = listOf(
        "APPDIR",
        "APPIMAGE",
        "CLUTTER_IM_MODULE",
        "DBUS",
        "DEFAULTS_PATH",
        "DESKTOP",
        "GDM",
        "GNOME",
        "GPG_",
        "GTK",
        "IDEA_PROPERTIES",
        "LC",
        "MANDATORY_PATH",
        "QT",
        "SESSION",
        "SSH",
        "TOOLBOX_VERSION",
        "VM_OPTIONS",
        "XAUTHORITY",
        "XDG",
        "XMODIFIERS",
        "JAVA_MAIN_CLASS_",
    ) + opts.environmentVariablesNameInfixToRemove
    val filteredOut = env.keys.filter { key ->
        nameInfixesToRemove.any { ignore -> key.contains(ignore, true)}
    }
    // Later plus calls win, so the TEMP variables override environmentVariablesToAdd. Added
    // variables are never filtered, even when their names match an infix.
    return env
        .filterKeys { it !in filteredOut }
        .plus(opts.environmentVariablesToAdd)
        .plus(mapOf(
            "TEMP" to tempDir.toString(),
            "TMP" to tempDir.toString(),
            "TMPDIR" to tempDir.toString(),
        ))
}
