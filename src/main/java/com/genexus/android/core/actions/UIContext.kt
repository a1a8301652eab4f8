package com.genexus.android.core.actions

import android.app.Activity

/**
 * The Activity an action runs in.
 */
class UIContext(val activity: Activity)
