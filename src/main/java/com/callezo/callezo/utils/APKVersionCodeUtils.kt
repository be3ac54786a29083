/*
 * Returns the fixed flavour name, which the sign-in body carries as channel.
 */
package com.callezo.callezo.utils

object APKVersionCodeUtils {
    // The build's flavour; the manifest's UMENG_CHANNEL carries the same name.
    private const val FLAVOR = "official"

    fun getFlavor(): String = FLAVOR
}
