package com.genexus.android.core.activities

object ActivityHelper {
    /**
     * A set, so registering the same code twice keeps one entry.
     */
    private val actionRequestCodes = HashSet<Int>()

    /** Remembers the code as an action's. */
    fun registerActionRequestCode(requestCode: Int) {
        actionRequestCodes.add(requestCode)
    }
}
