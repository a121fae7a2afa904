package com.cyvorio.pwendpointsdk.contract

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/** Threat info, contains the virus name */
@Parcelize
data class ThreatInfo(
    val virusName: String
) : Parcelable
