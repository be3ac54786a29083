// Stand-in for the customer-service chat SDK's ChatClient (on no registry here): only what the
// sign-in screen calls. A login with a non-empty user name and password succeeds and then counts
// as logged in; no chat server is reached.
package com.hyphenate.chat

import com.hyphenate.helpdesk.callback.Callback

class ChatClient private constructor() {

    var isLoggedInBefore = false
        private set

    fun login(userName: String, password: String, callback: Callback) {
        if (userName.isEmpty() || password.isEmpty()) {
            callback.onError(-1, "user name or password is empty")
            return
        }
        isLoggedInBefore = true
        callback.onSuccess()
    }

    companion object {
        private val instance = ChatClient()

        fun getInstance() = instance
    }
}
