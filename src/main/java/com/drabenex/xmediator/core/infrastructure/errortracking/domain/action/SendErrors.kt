/*
 * Runs one pass over the reports kept on disk, on the given scope. It reads them oldest first and
 * gathers the device, app status and user properties once for the whole pass. It then posts one
 * DTO per report, whose message comes from ErrorMessageBuilder, and deletes a report's file only
 * when the answer has a 2xx status. A failed send is logged and leaves the file for a later pass,
 * while cancellation is let through so the pass stops.
 */
package com.drabenex.xmediator.core.infrastructure.errortracking.domain.action

import com.drabenex.xmediator.core.domain.core.AppDetails
import com.drabenex.xmediator.core.domain.initialization.SessionParamsRepository
import com.drabenex.xmediator.core.domain.userproperties.UserPropertiesService
import com.drabenex.xmediator.core.domain.waterfall.entities.request.AppStatusProvider
import com.drabenex.xmediator.core.domain.waterfall.entities.request.DeviceProvider
import com.drabenex.xmediator.core.infrastructure.dto.AppStatusDTO
import com.drabenex.xmediator.core.infrastructure.dto.DeviceDTO
import com.drabenex.xmediator.core.infrastructure.dto.UserPropertiesDto
import com.drabenex.xmediator.core.infrastructure.dto.toAppInfoDto
import com.drabenex.xmediator.core.infrastructure.dto.toSdkInfoDto
import com.drabenex.xmediator.core.infrastructure.errortracking.common.ErrorMessageBuilder
import com.drabenex.xmediator.core.infrastructure.errortracking.crash.infrastructure.FileErrorReportsRepository
import com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure.ErrorReportDto
import com.drabenex.xmediator.core.infrastructure.errortracking.infrastructure.ErrorReportsApi
import com.drabenex.xmediator.core.utils.logging.Category
import com.drabenex.xmediator.core.utils.logging.XMediatorLogger
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Posts every kept report, with the app, SDK, session, device, app status, user properties and
 * flags as they are now, and deletes each report the back end accepts. A report that fails stays
 * kept for the next call. Called once the init answer has been stored.
 */
internal class SendErrors(
    private val coroutineScope: CoroutineScope,
    private val errorsRepository: FileErrorReportsRepository,
    private val messageBuilder: ErrorMessageBuilder,
    private val errorReportsApi: ErrorReportsApi,
    private val appDetails: AppDetails,
    private val userPropertiesService: UserPropertiesService,
    private val sessionParamsRepository: SessionParamsRepository,
    private val deviceProvider: DeviceProvider,
    private val appStatusProvider: AppStatusProvider,
    private val testAdsEnabled: Boolean,
    private val verboseLoggingEnabled: Boolean
) {

    /**
     * Returns the launched Job at once, so a caller can wait for the pass or cancel it.
     */
    operator fun invoke(): Job = coroutineScope.launch {
        // getAll leaves out files that can't be parsed, so those are neither sent nor deleted by
        // this pass.
        val reports = errorsRepository.getAll()
        // With nothing kept, the device, status and property lookups below are not made.
        if (reports.isEmpty()) return@launch

        // The session is only known once an init answer has been stored.
        val sessionId = sessionParamsRepository.sessionId.ifEmpty { null }
        // Read once and shared by every report of the pass, so each report carries the device and
        // status as they are when sending, not as they were when the error happened.
        val device = DeviceDTO.from(deviceProvider.get())
        val appStatus = AppStatusDTO.from(appStatusProvider.get())
        // User properties are likewise those current at send time, the same for all reports in the
        // pass.
        val properties = UserPropertiesDto.from(userPropertiesService.getAllProperties())

        // Reports go one at a time in order, and each one's outcome decides only its own file.
        reports.forEach { report ->
            val accepted = try {
                // isSuccessful is true only for a 2xx status, the one case in which the report
                // counts as accepted.
                errorReportsApi.send(
                    ErrorReportDto(
                        sessionId = sessionId,
                        app = appDetails.toAppInfoDto(),
                        sdk = appDetails.toSdkInfoDto(),
                        test = testAdsEnabled,
                        verbose = verboseLoggingEnabled,
                        device = device,
                        appStatus = appStatus,
                        userProperties = properties,
                        type = report.type.name.lowercase(),
                        owner = report.owner,
                        timestamp = report.timestamp,
                        thread = report.threadName,
                        message = messageBuilder.build(report)
                    )
                ).isSuccessful
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the scope ends the pass instead of being logged as a
                // failed send; reports not yet reached stay on disk.
                throw e
            } catch (e: Exception) {
                // Any other failure, e.g. no network, is logged with the report id and does not
                // stop the remaining reports.
                XMediatorLogger.debug(Category.errorTracking) { "Error report ${report.id} not sent: ${e.message}" }
                // Counts as not accepted, so the report's file is kept.
                false
            }
            // Deleting only after a 2xx keeps a report on disk until the back end has it.
            if (accepted) errorsRepository.delete(report)
        }
    }
}
