/*
 * Finds the engine's data folders and native libraries, and loads a native engine library built
 * for the host CPU's feature level, once per process. The data root is found lazily, from the
 * packaged resources property or else the working directory, and native libraries sit in a
 * `native` folder beside that root. The host's CPU flags go through cpuLevel to pick the level.
 * load records that level in loadedLevel, and loadVkGames calls load first so it can use the same
 * level to name the GPU library.
 */
package com.pellevan.backgammonplyground.engine

import com.pellevan.backgammonplyground.AppLog
import com.pellevan.backgammonplyground.DataDirs
import com.sun.management.HotSpotDiagnosticMXBean
import java.io.File
import java.lang.management.ManagementFactory

/**
 * Resolves on-disk locations of engine assets for both development (Gradle
 * `run`) and packaged builds.
 */
object EngineFiles {

    /**
     * Root directory for standard engine data files.
     *
     * In a packaged Compose app the engine-data directory is placed under
     * `compose.application.resources.dir`. When that property is missing or
     * has no `engine-data` directory, we fall back to a local `engine-data/`
     * directory relative to the working directory.
     */
    private val dataRoot: File by lazy {
        val base = System.getProperty("compose.application.resources.dir")
        val packaged = base?.let { File(it, "engine-data") }
        // The packaged folder is used only if it exists as a directory, otherwise a relative
        // `engine-data` is used, whether or not it exists.
        if (packaged != null && packaged.isDirectory) packaged else File("engine-data")
    }

    /** Root directory holding a standard engine-data subdirectory. */
    fun dataDir(folder: String): File = File(dataRoot, folder)

    /** Writable cache directory (user-local). */
    fun writableDir(): File = DataDirs.data

    /**
     * If dataRoot has no parent, as the relative fallback `engine-data` has none, this resolves to
     * `./native`.
     */
    private val libDir: File
        get() = File(dataRoot.parentFile ?: File("."), "native")

    /** The x86-64 micro-architecture level this CPU supports (pure, testable). */
    fun cpuLevel(flags: Set<String>): String {
        val v3 = listOf("avx", "avx2", "bmi1", "bmi2", "fma", "f16c", "abm", "movbe")
        // All eight flags are needed: a set with everything but movbe gives "x86-64".
        return if (flags.containsAll(v3)) "x86-64-v3" else "x86-64"
    }

    private fun hostFlags(): Set<String> =
        // On Windows /proc/cpuinfo does not exist, so ask the JVM (HotSpot's
        // own CPU feature detection) instead.
        if (DataDirs.isWindows) jvmCpuFlags()
        else runCatching {
            // Reads only the first `flags` line, so on a machine with many cores the first core's
            // flags stand for all. Any read failure gives an empty set, which means "x86-64".
            File("/proc/cpuinfo").useLines { lines ->
                lines.firstOrNull { it.startsWith("flags") }?.substringAfter(':')
                    ?.trim()?.split(Regex("\\s+"))?.toSet().orEmpty()
            }
        }.getOrDefault(emptySet())

    /**
     * Instruction sets the JIT already relies on, which means they are available
     * to native code as well. x86-64-v3 requires avx, avx2, bmi1, bmi2, fma,
     * f16c, movbe and abm.
     */
    internal fun jvmCpuFlags(): Set<String> = runCatching {
        val vm = ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean::class.java)
        // Each option value is a string. A missing option or a bad number throws, and runCatching
        // then turns that into an empty set.
        fun opt(name: String) = vm.getVMOption(name).value
        buildSet {
            val avx = opt("UseAVX").toInt()
            if (avx >= 1) add("avx")
            // A UseAVX of 2 or more is taken to also mean f16c and movbe, since no VM option for
            // them is read here.
            if (avx >= 2) addAll(listOf("avx2", "f16c", "movbe"))
            if (opt("UseFMA") == "true") add("fma")
            if (opt("UseBMI1Instructions") == "true") add("bmi1")
            if (opt("UseBMI2Instructions") == "true") add("bmi2")
            // The VM's leading-zero-count option is what stands for abm.
            if (opt("UseCountLeadingZerosInstruction") == "true") add("abm")
        }
    }.getOrDefault(emptySet())

    /** CPU-feature level of the library that was actually loaded (e.g. `x86-64`). */
    @Volatile
    var loadedLevel: String? = null
        private set

    /**
     * This is only read and written inside the synchronized load, so load calls that run at the
     * same time cannot load the library twice.
     */
    private var loaded = false

    /**
     * Load the engine's JNI search library once. The library is selected by CPU
     * feature level and loaded by absolute path from the `native` directory.
     * [libraryPath] or `-Dbgjni.library` overrides the file and `-Dbgjni.level`
     * the level, for debugging. The loaded level is reported in the log so the
     * logs show which binary was in use.
     */
    @Synchronized
    fun load(libraryPath: String? = null) {
        if (loaded) return
        val explicit = libraryPath ?: System.getProperty("bgjni.library")
        if (explicit != null) {
            System.load(explicit)
            // "…\bgjni-x86-64-v3.dll" → "x86-64-v3". Anything else is a custom path.
            loadedLevel = Regex("""(?:lib)?bgjni-(.*)\.(?:so|dll)""")
                .find(File(explicit).name)?.groupValues?.get(1) ?: "unknown"
        } else {
            val level = System.getProperty("bgjni.level") ?: cpuLevel(hostFlags())
            // mapLibraryName adds the platform's prefix and suffix, so level "x86-64-v3" becomes
            // "bgjni-x86-64-v3.dll" on Windows and "libbgjni-x86-64-v3.so" on Linux.
            val lib = File(libDir, System.mapLibraryName("bgjni-$level"))
            check(lib.isFile) { "The engine library is missing: $lib" }
            System.load(lib.absolutePath)
            loadedLevel = level
        }
        // This is set only after System.load returns, so a failed load throws and a later call
        // tries again.
        loaded = true
        AppLog.i("Engine library: $loadedLevel")
    }

    /**
     * Load the GPU games library matching the level of the loaded engine
     * library. `-Dvkgames.library` overrides for debugging.
     */
    fun loadVkGames() {
        // The override skips load entirely, so loadedLevel can stay null.
        System.getProperty("vkgames.library")?.let { System.load(it); return }
        // This makes sure loadedLevel is set before it is used to name the GPU library.
        load()
        val lib = File(libDir, System.mapLibraryName("vkgames-$loadedLevel"))
        check(lib.isFile) { "The GPU games library is missing: $lib" }
        System.load(lib.absolutePath)
    }
}
