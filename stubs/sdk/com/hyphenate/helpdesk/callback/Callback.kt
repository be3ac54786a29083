// Stand-in for the customer-service chat SDK's login callback (on no registry here).
package com.hyphenate.helpdesk.callback

interface Callback {
    fun onSuccess()
    fun onProgress(progress: Int, status: String)
    fun onError(code: Int, error: String)
}
