/*
 * Dispatches an external object's property reads and method calls by name to invokers that its
 * subclass registers. A name with no invoker is logged and gets FAILURE.
 */
package com.genexus.android.core.externalapi

import com.genexus.android.core.actions.ApiAction
import com.genexus.android.core.base.services.Services

/**
 * Base of the external objects: subclasses register their properties and methods, and the runtime
 * dispatches to them by name (and, for methods, by argument count).
 */
abstract class ExternalApi(protected val action: ApiAction) {

    fun interface IMethodInvoker {
        fun invoke(args: List<Any>): ExternalApiResult
    }

    private val propertyHandlers = HashMap<String, IMethodInvoker>()
    private val methodHandlers = HashMap<String, IMethodInvoker>()

    protected fun addReadonlyPropertyHandler(name: String, invoker: IMethodInvoker) {
        propertyHandlers[name] = invoker
    }

    protected fun addMethodHandler(name: String, parameterCount: Int, invoker: IMethodInvoker) {
        // Methods are keyed by name and count, so "SetCustomKey" with two arguments is
        // "SetCustomKey/2". Overloads with different counts coexist, and registering the same name
        // and count again replaces the earlier invoker.
        methodHandlers["$name/$parameterCount"] = invoker
    }

    fun getProperty(name: String): ExternalApiResult =
        propertyHandlers[name]?.invoke(emptyList()) ?: unknownMember(name)

    fun execute(name: String, args: List<Any>): ExternalApiResult {
        val key = "$name/${args.size}"
        // Lookup is case-sensitive and the argument count is part of the key, so a call with the
        // wrong count fails like an unknown name.
        return methodHandlers[key]?.invoke(args) ?: unknownMember(key)
    }

    private fun unknownMember(name: String): ExternalApiResult {
        Services.Log.error("Unknown member '$name' of external object ${javaClass.simpleName}")
        return ExternalApiResult.FAILURE
    }
}
