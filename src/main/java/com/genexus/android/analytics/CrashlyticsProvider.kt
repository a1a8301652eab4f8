/*
 * Declares the calls a registered crash reporter answers: setting custom keys of six value types,
 * one at a time or as a map, removing a key, setting the user id, logging a line and reporting a
 * crash on the previous run.
 */
package com.genexus.android.analytics

import com.genexus.android.core.base.utils.KeysAndValues

/**
 * A crash-reporting service, registered by the app through Services.Analytics.
 */
interface CrashlyticsProvider {
    fun didCrashOnPreviousExecution(): Boolean
    fun removeCustomKey(key: String)
    fun setCustomKeys(keysAndValues: KeysAndValues)
    fun setCustomKey(key: String, value: Boolean)
    fun setCustomKey(key: String, value: Double)
    fun setCustomKey(key: String, value: Float)
    fun setCustomKey(key: String, value: Long)
    fun setCustomKey(key: String, value: Int)
    fun setCustomKey(key: String, value: String)
    fun setUserId(userId: String)
    fun log(message: String)
}
