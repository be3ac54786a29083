/*
 * Endpoint URLs built as BASE_URL plus a path; the sign-in test binds its mock server to
 * BASE_URL's port.
 */
package com.callezo.callezo.constant

object ApiConfig {
    // The app's backend on this machine (stubs/ApiServer.java).
    const val BASE_URL = "http://localhost:8283/api/"
    const val requestValidation = BASE_URL + "sms/code"
    const val requestLoginValidation = BASE_URL + "login/code"
    const val requestChannel = BASE_URL + "channel"
    const val requestUserDetail = BASE_URL + "user/detail"
}
