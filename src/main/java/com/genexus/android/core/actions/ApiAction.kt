package com.genexus.android.core.actions

/**
 * The action that calls an external object.
 */
class ApiAction(val context: UIContext)
