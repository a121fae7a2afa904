package com.cyvorio.pwendpointsdk

import com.cyvorio.pwendpointsdk.logger.AvLogger
import java.io.File

/**
 * Exposes the logger's file as a suspend call; the result may be null.
 */
class CoreAntivirusSdkGetLogFile internal constructor() {
    suspend operator fun invoke(): File? = AvLogger.getLogFile()
}
