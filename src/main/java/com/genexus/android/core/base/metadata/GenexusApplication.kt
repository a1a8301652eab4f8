package com.genexus.android.core.base.metadata

import com.genexus.android.core.base.metadata.enums.Connectivity

/**
 * An application: its name, its server's base URL and its definition.
 */
open class GenexusApplication(val name: String, val serverUrl: String) {
    val definition = ApplicationDefinition()

    fun getApplicationServer(connectivity: Connectivity) = ApplicationServer(this)
}

/**
 * The objects of an application, filled by the app that owns it.
 */
class ApplicationDefinition {
    val procedures = HashMap<String, ProcedureDefinition>()
    /**
     * Lookups are by exact name; an unknown name gives null, not an error.
     */
    val views = HashMap<String, IViewDefinition>()

    fun getProcedure(name: String) = procedures[name]

    fun getView(name: String) = views[name]
}

/**
 * Connectivity defaults to Online, its only value.
 */
class ProcedureDefinition(val name: String, val parameters: List<ProcedureParameter>, val connectivitySupport: Connectivity = Connectivity.Online)

class ProcedureParameter(val name: String, val isOutput: Boolean)

interface IViewDefinition {
    val name: String
}

class ViewDefinition(override val name: String) : IViewDefinition
