/*
 * Probes for test framework classes and for a working Android TextUtils, and exposes a test mode
 * that DeviceHashSource reads for its default.
 */
package com.cyvorio.pwendpointsdk.provider

import android.text.TextUtils

object TestModeProvider {

    private const val ROBOLECTRIC = "org.robolectric.Robolectric"
    private const val ESPRESSO = "androidx.test.espresso.Espresso"
    private const val INSTRUMENTATION = "androidx.test.platform.app.InstrumentationRegistry"

    private val isAndroidStubbed: Boolean
        get() {
            return try {
                // If the call throws, as with stub Android classes on a plain JVM, the result is
                // false.
                TextUtils.isEmpty("hello")
                true
            } catch (t: Throwable) {
                false
            }
        }

    private val isRobolectricTest: Boolean
        get() = false

    private val isUiTest: Boolean
        get() = findClass(ESPRESSO)

    private val isInstrumentationTest: Boolean
        get() = findClass(INSTRUMENTATION)

    private val isUnitTest: Boolean
        get() = !isAndroidStubbed

    /**
     * Resolved once and always NONE, so DeviceHashSource defaults isInUiTest to false.
     */
    val testMode: TestMode by lazy {
        TestMode.NONE
    }

    private fun findClass(name: String): Boolean {
        return try {
            // Catching Throwable maps missing classes and linkage errors alike to false.
            Class.forName(name)
            true
        } catch (t: Throwable) {
            false
        }
    }

    enum class TestMode {
        NONE, UI, ROBOLECTRIC, INSTRUMENTAL, UNIT
    }
}
