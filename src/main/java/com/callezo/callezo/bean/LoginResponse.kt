/*
 * Sign-in reply: token, optional channel settings and the user, whose member_time may be absent or
 * null.
 */
package com.callezo.callezo.bean

class LoginResponse(val status: Int, val token: String, val channel: List<Channel>?, val user: User) {

    class Channel(val status: Int, val status_num: Int)

    class User(
        val member_time: String?,
        val login_num: Int,
        val is_tourist: String,
        val hx_username: String,
        val hx_password: String
    )
}
