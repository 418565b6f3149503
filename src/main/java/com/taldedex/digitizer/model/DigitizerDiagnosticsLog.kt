/*
 * Keeps a rolling in-memory diagnostic log of at most 200 lines, published as a StateFlow, and
 * mirrors it to a file under the given files directory. initLogFile records the default file and
 * reloads its last non-blank lines. Until it has run, calls without a filesDir stay in memory
 * only. Every mutation holds one lock, and each append rewrites the whole file from the trimmed
 * list, so the file stays within the cap. File write errors are swallowed, leaving the in-memory
 * log updated.
 */
package com.taldedex.digitizer.model

import java.io.File
import java.time.Instant
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

object DigitizerDiagnosticsLog {

    const val RELATIVE_LOG_PATH: String = "logs/digitizer.log"
    const val MAX_LOG_LINES: Int = 200

    private val lock = Any()
    private val _lines = MutableStateFlow<List<String>>(emptyList())
    val lines: StateFlow<List<String>> = _lines.asStateFlow()

    @Volatile
    private var logFile: File? = null

    /**
     * Creates the logs directory if missing, so callers can write at once.
     */
    fun resolveLogFile(filesDir: File): File =
        File(filesDir, RELATIVE_LOG_PATH).also { file ->
            file.parentFile?.takeIf { !it.exists() }?.mkdirs()
        }

    fun initLogFile(filesDir: File) {
        synchronized(lock) {
            // If the path cannot be resolved, the previous file and lines are left unchanged.
            val f = runCatching { resolveLogFile(filesDir) }.getOrElse { return }
            logFile = f
            if (f.exists()) {
                val existing = runCatching { f.readLines(Charsets.UTF_8) }
                    .getOrElse { emptyList() }
                    .filter { it.isNotBlank() }
                    .takeLast(MAX_LOG_LINES)
                if (existing.isNotEmpty()) _lines.value = existing
            }
        }
    }

    fun formatEntry(category: String, message: String, timestampIso: String = Instant.now().toString()): String {
        // For example, category " warn " with message "a\nb" gives "<time> [WARN] a b", and a
        // blank category becomes INFO.
        return "${timestampIso} [${category.trim().uppercase(Locale.US).ifEmpty { "INFO" }}] ${message.replace('\n', ' ').replace('\r', ' ').trim()}"
    }

    fun append(
        category: String,
        message: String,
        filesDir: File? = null,
        timestampIso: String = Instant.now().toString()
    ): String {
        val entry = formatEntry(category = category, message = message, timestampIso = timestampIso)
        synchronized(lock) {
            val updated = (_lines.value + entry).takeLast(MAX_LOG_LINES)
            _lines.value = updated
            val target = filesDir?.let { resolveLogFile(it) } ?: logFile
            if (target != null) {
                runCatching { target.writeText(updated.joinToString("\n") + "\n", Charsets.UTF_8) }
            }
        }
        return entry
    }

    fun clear(filesDir: File? = null) {
        synchronized(lock) {
            _lines.value = emptyList()
            val target = filesDir?.let { resolveLogFile(it) } ?: logFile
            runCatching {
                if (target != null && target.exists()) {
                    target.writeText("", Charsets.UTF_8)
                }
            }
        }
    }

    fun exportAsText(): String = synchronized(lock) { _lines.value.joinToString("\n") }
}
