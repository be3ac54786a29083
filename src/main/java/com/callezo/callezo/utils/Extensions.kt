/*
 * Shorthands for click listeners and short toasts, plus a null-or-empty string check.
 */
package com.callezo.callezo.utils

import android.content.Context
import android.view.View
import android.widget.Toast

fun View.click(action: (View) -> Unit) = setOnClickListener(action)

/**
 * True only with at least one character.
 */
val String?.isNotNull: Boolean
    get() = !isNullOrEmpty()

fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}
