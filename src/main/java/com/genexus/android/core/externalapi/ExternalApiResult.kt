package com.genexus.android.core.externalapi

/**
 * The outcome of an external object's property read or method call, with its returned value.
 */
class ExternalApiResult private constructor(val isSuccess: Boolean, val returnValue: Any?) {
    companion object {
        /**
         * The constructor is private, so results come only from these two and success.
         */
        @JvmField val SUCCESS_CONTINUE = ExternalApiResult(true, null)
        @JvmField val FAILURE = ExternalApiResult(false, null)

        fun success(value: Any?) = ExternalApiResult(true, value)
    }
}
