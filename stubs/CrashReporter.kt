/*
 * Stand-in for the crash-reporting service, a hosted SDK that can't be had here: it keeps the user id,
 * custom keys and log lines in memory, and tells whether the previous run crashed by a marker file
 * that its uncaught-exception handler leaves in the app's files.
 */
package com.genexus.android.stubs

import android.content.Context
import com.genexus.android.analytics.CrashlyticsProvider
import com.genexus.android.core.base.utils.KeysAndValues
import java.io.File

class CrashReporter(context: Context) : CrashlyticsProvider {
    private val marker = File(context.filesDir, "crashed")
    // The marker is read and removed at start, so it tells of the previous run only.
    private val crashedBefore = marker.delete()

    var userId: String? = null
        private set
    /**
     * Keys pile up without limit here, unlike Crashlytics, which keeps at most 64 custom keys.
     */
    val customKeys = LinkedHashMap<String, Any?>()
    val logLines = ArrayList<String>()

    init {
        val next = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, error ->
            marker.createNewFile()
            next?.uncaughtException(thread, error)
        }
    }

    override fun didCrashOnPreviousExecution() = crashedBefore
    override fun removeCustomKey(key: String) { customKeys.remove(key) }
    override fun setCustomKeys(keysAndValues: KeysAndValues) = customKeys.putAll(keysAndValues)
    override fun setCustomKey(key: String, value: Boolean) { customKeys[key] = value }
    override fun setCustomKey(key: String, value: Double) { customKeys[key] = value }
    override fun setCustomKey(key: String, value: Float) { customKeys[key] = value }
    override fun setCustomKey(key: String, value: Long) { customKeys[key] = value }
    override fun setCustomKey(key: String, value: Int) { customKeys[key] = value }
    override fun setCustomKey(key: String, value: String) { customKeys[key] = value }
    override fun setUserId(userId: String) { this.userId = userId }
    override fun log(message: String) { logLines.add(message) }
}
