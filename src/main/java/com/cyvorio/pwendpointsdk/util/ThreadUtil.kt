package com.cyvorio.pwendpointsdk.util

import android.os.Build

/**
 * Best-effort thread identifier that works across API levels.
 *
 * Newer Android versions provide [Thread.threadId]. Older API levels fall back to
 * [Thread.getId], which is deprecated but still the main available option on lower API levels (<36).
 */
@Suppress("DEPRECATION")
internal fun Thread.id(): Long =
    if (Build.VERSION.SDK_INT >= 36)
        /**
         * Either branch identifies the same thread; only the accessor differs by API level.
         * threadId is looked up at run time, as the JDK 17 the SDK compiles against lacks it.
         */
        Thread::class.java.getMethod("threadId").invoke(this) as Long
    else
        this.id
