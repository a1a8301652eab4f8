/*
 * Holds the process-wide singletons the runtime reaches through Services: the Android application
 * and main app, activity listener registration, logging, JSON node creation, a blocking JSON POST
 * and the optional crash reporter. Analytics keeps one provider at a time, and each registration
 * replaces the previous one.
 */
package com.genexus.android.core.base.services

import android.app.Activity
import android.os.Looper
import com.genexus.android.analytics.CrashlyticsProvider
import com.genexus.android.core.base.metadata.GenexusApplication
import com.genexus.android.core.base.serialization.INodeObject
import com.genexus.android.core.base.serialization.NodeObject
import com.genexus.android.core.superapps.MiniAppStopReason
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONException
import org.json.JSONObject

/**
 * The runtime's services. The app hands in its Android Application and its main (super) app once at start.
 */
object Services {

    object Application {
        private lateinit var androidApplication: android.app.Application
        private lateinit var main: GenexusApplication

        /**
         * Must run first: context, getMain and getLifecycle read lateinit fields and throw
         * UninitializedPropertyAccessException before this call.
         */
        fun initialize(application: android.app.Application, mainApplication: GenexusApplication) {
            androidApplication = application
            main = mainApplication
        }

        val context: android.content.Context get() = androidApplication

        fun getMain() = main

        /**
         * Returns a new wrapper on each call. Listeners are registered on the one Android
         * Application, so a listener added through one wrapper can be removed through another.
         */
        fun getLifecycle() = Lifecycle(androidApplication)
    }

    class Lifecycle(private val application: android.app.Application) {
        fun addActivityListener(listener: android.app.Application.ActivityLifecycleCallbacks) =
            application.registerActivityLifecycleCallbacks(listener)

        fun removeActivityListener(listener: android.app.Application.ActivityLifecycleCallbacks) =
            application.unregisterActivityLifecycleCallbacks(listener)
    }

    object SuperApps {
        /**
         * Logs the reason under the default tag and finishes only the given activity.
         */
        fun exit(activity: Activity, reason: MiniAppStopReason) {
            Log.error("Exiting mini app: $reason")
            activity.finish()
        }
    }

    object Device {
        /**
         * False on any thread without a Looper, since myLooper then returns null.
         */
        val isMainThread get() = Looper.myLooper() == Looper.getMainLooper()
    }

    object Log {
        private const val TAG = "GeneXus"

        fun error(message: String) = error(TAG, message)
        fun error(tag: String, message: String) = android.util.Log.e(tag, message)
        fun error(tag: String, message: String, throwable: Throwable) = android.util.Log.e(tag, message, throwable)
    }

    object Serializer {
        fun createNode(): INodeObject = NodeObject()
    }

    class ServiceResponse(val responseOk: Boolean, val Data: INodeObject?)

    object HttpService {
        /** Data is the JSON body, of an error status too. */
        @Throws(IOException::class)
        fun postJson(app: GenexusApplication, url: String, json: JSONObject, headers: Map<String, String>): ServiceResponse {
            val connection = URL(url).openConnection() as HttpURLConnection
            try {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // These are applied after Content-Type, so a caller's header of the same name
                // replaces it.
                headers.forEach { (name, value) -> connection.setRequestProperty(name, value) }
                connection.outputStream.use { it.write(json.toString().toByteArray()) }
                // Only statuses 200 to 299 count as success. Other statuses read the error stream,
                // which can be null, and then there is no body.
                val responseOk = connection.responseCode in 200..299
                val body = (if (responseOk) connection.inputStream else connection.errorStream)?.use { it.reader().readText() }
                // A body that is not a JSON object gives null Data instead of an exception.
                // IOExceptions from connecting, writing or reading still reach the caller.
                val data = try { body?.let { NodeObject(JSONObject(it)) } } catch (e: JSONException) { null }
                return ServiceResponse(responseOk, data)
            } finally {
                // Runs on success and on every exception path, releasing the connection.
                connection.disconnect()
            }
        }
    }

    object Analytics {
        private var crashlytics: CrashlyticsProvider? = null

        fun registerCrashlytics(provider: CrashlyticsProvider?) {
            // Passing null unregisters the reporter, which makes isCrashlyticsAvailable false.
            crashlytics = provider
        }

        fun getCrashlytics() = crashlytics

        val isCrashlyticsAvailable get() = crashlytics != null
    }
}
