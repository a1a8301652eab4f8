package com.genexus.android.core.activities

object ActivityHelper {
    private val actionRequestCodes = HashSet<Int>()

    /** Remembers the code as an action's, so that its result is routed back as an action result. */
    fun registerActionRequestCode(requestCode: Int) {
        actionRequestCodes.add(requestCode)
    }
}
