package com.cyvorio.pwendpointsdk.logger

import android.text.TextUtils

internal object TestModeProvider {

    enum class TestMode {
        NONE,           // normal app/runtime
        UI,             // instrumented Espresso
        ROBOLECTRIC,    // local Robolectric
        INSTRUMENTAL,   // non-UI instrumented
        UNIT            // pure JVM unit test with stubbed Android APIs
    }

    private const val ESPRESSO        = "androidx.test.espresso.Espresso"
    private const val ROBOLECTRIC     = "org.robolectric.Robolectric"
    private const val INSTRUMENTATION = "androidx.test.platform.app.InstrumentationRegistry"

    /**
     * Detects a test framework by whether its class can be loaded on the classpath.
     */
    private fun findClass(name: String): Boolean =
        runCatching { Class.forName(name) }.isSuccess

    // Touch TextUtils to detect stubbed Android APIs (true JVM unit tests throw here)
    private fun isAndroidStubbed(): Boolean =
        runCatching { TextUtils.isEmpty("hello") }.isSuccess

    // Derived signals
    private fun isUiTest(): Boolean = findClass(ESPRESSO)

    /**
     * Always false, so Robolectric runs are never detected as such.
     */
    private fun isRobolectricTest(): Boolean = false

    private fun isInstrumentationTest(): Boolean = findClass(INSTRUMENTATION)

    // A unit test should have Android APIs stubbed (TextUtils.isEmpty fails)
    private fun isUnitTest(): Boolean = !isAndroidStubbed()

    /**
     * Computed once on first access; currently always NONE, so file writes happen whenever they
     * are enabled.
     */
    val testMode: TestMode by lazy {
        TestMode.NONE
    }
}
