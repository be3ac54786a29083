/*
 * Gives a screen a white status bar with dark icons via with(activity).init(); the flag assignment
 * replaces any other system UI visibility flags.
 */
package com.callezo.callezo.utils

import android.app.Activity
import android.graphics.Color
import android.view.View

class StatusBarUtil2 private constructor(private val activity: Activity) {

    fun init() {
        activity.window.statusBarColor = Color.WHITE
        activity.window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    }

    companion object {
        fun with(activity: Activity) = StatusBarUtil2(activity)
    }
}
