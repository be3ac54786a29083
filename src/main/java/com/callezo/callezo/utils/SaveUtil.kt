/*
 * Keeps the sign-in token in private preferences. init must run first, as BaseActivity.onCreate
 * does, or any access throws; with no token saved, getToken reads as empty.
 */
package com.callezo.callezo.utils

import android.content.Context
import android.content.SharedPreferences

object SaveUtil {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("callezo", Context.MODE_PRIVATE)
    }

    fun setToken(token: String) {
        prefs.edit().putString("token", token).apply()
    }

    fun getToken(): String = prefs.getString("token", "") ?: ""
}
