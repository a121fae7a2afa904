package com.cyvorio.pwendpointsdk.contract

import android.content.pm.ApplicationInfo
import android.os.Parcelable
import com.cyvorio.pwendpointsdk.util.validatedPackageName
import java.io.File
import kotlinx.parcelize.Parcelize

/**
 * An entry that can be scanned: a file, an app or a group of apps.
 */
@Parcelize
sealed class ScanEntry : Parcelable {

    /**
     * Display title of the entry.
     */
    abstract val title: String

    /**
     * File entry in a file system scan.
     */
    @Parcelize
    data class FileEntry(
        /**
         * Path of the entry.
         */
        val path: String
    ) : ScanEntry() {

        /**
         * Only the last path segment is shown, so two files with the same name in different
         * folders get the same title.
         */
        override val title: String
            get() = File(path).name

        /**
         * toString returns the title, so logging or string templates show the title rather than
         * the data class fields.
         */
        override fun toString() = title
    }

    /**
     * App entry in an app scan.
     */
    @Parcelize
    data class AppEntry(
        /**
         * [ApplicationInfo] of the app being scanned.
         */
        val applicationInfo: ApplicationInfo
    ) : ScanEntry() {

        /**
         * The title is the validated package name, not the app's label.
         */
        override val title: String
            get() = applicationInfo.validatedPackageName()

        override fun toString() = title
    }

    /**
     * Multiple app entries in an app scan.
     */
    @Parcelize
    data class MultipleAppsEntry(
        /**
         * [ApplicationInfo] for the entries being scanned.
         */
        val applicationInfos: List<ApplicationInfo>
    ) : ScanEntry() {

        /**
         * Package names are joined with the default ", " separator; an empty list gives an empty
         * title.
         */
        override val title: String
            get() = applicationInfos.joinToString { entry: ApplicationInfo -> entry.validatedPackageName() }

        override fun toString() = title
    }
}
