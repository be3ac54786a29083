// Stand-in for the analytics SDK's MobclickAgent: the served AAR fails the JVM's bytecode
// verifier, so it cannot load in the Robolectric host. onEvent only logs the event.
package com.umeng.analytics

import android.content.Context
import android.util.Log

object MobclickAgent {
    fun onEvent(context: Context, eventId: String) {
        Log.d("MobclickAgent", "${context.packageName}: $eventId")
    }
}
