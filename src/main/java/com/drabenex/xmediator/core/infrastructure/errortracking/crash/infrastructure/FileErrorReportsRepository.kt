package com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure

import com.drabenex.xmediator.core.infrastructure.errortracking.domain.entities.ErrorReport
import com.google.gson.Gson
import java.io.File

/**
 * Keeps each report as a JSON file of its own under directory, so a report written while the
 * process dies is there on the next start. Writing is synchronous for that reason.
 */
internal class FileErrorReportsRepository(directory: File) {

    private val reportsDirectory = File(directory, "xmediator_error_reports")
    private val gson = Gson()

    @Synchronized
    fun save(report: ErrorReport) {
        reportsDirectory.mkdirs()
        fileOf(report).writeText(gson.toJson(report))
    }

    /**
     * Oldest first. A file that can't be read is left out.
     */
    @Synchronized
    fun getAll(): List<ErrorReport> =
        reportsDirectory.listFiles { file -> file.extension == "json" }
            .orEmpty()
            .sortedBy { it.lastModified() }
            .mapNotNull { file -> runCatching { gson.fromJson(file.readText(), ErrorReport::class.java) }.getOrNull() }

    @Synchronized
    fun delete(report: ErrorReport) {
        fileOf(report).delete()
    }

    private fun fileOf(report: ErrorReport) = File(reportsDirectory, "${report.id}.json")
}
