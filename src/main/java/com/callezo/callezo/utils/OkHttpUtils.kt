/*
 * Runs JSON POST and query-string GET requests on one shared OkHttp client and answers each
 * through an HttpCallBack on the main thread. Both public methods build a Request and hand it to
 * enqueue. enqueue lets OkHttp run the call on its own threads, parses the reply body as a
 * JSONObject and posts the outcome back with onMain.
 */
package com.callezo.callezo.utils

import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

class OkHttpUtils private constructor() {

    private val client = OkHttpClient()

    /** Both calls are answered on the main thread. */
    interface HttpCallBack {
        fun onSuccess(data: JSONObject)
        fun onError(meg: String?)
    }

    fun postJson(url: String, json: String, callBack: HttpCallBack) {
        val body = json.toRequestBody("application/json; charset=utf-8".toMediaType())
        enqueue(Request.Builder().url(url).post(body).build(), callBack)
    }

    fun getJson(url: String, map: Map<String, String>, callBack: HttpCallBack) {
        val builder = url.toHttpUrl().newBuilder()
        map.forEach { (key, value) -> builder.addQueryParameter(key, value) }
        enqueue(Request.Builder().url(builder.build()).build(), callBack)
    }

    private fun enqueue(request: Request, callBack: HttpCallBack) {
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onMain { callBack.onError(e.message) }
            }

            override fun onResponse(call: Call, response: Response) {
                try {
                    // use closes the response even if reading fails. A missing body, a read error
                    // or text that is not a JSON object throws into the catch and becomes onError,
                    // whose message may be null. The HTTP status is not checked.
                    val data = JSONObject(response.use { it.body!!.string() })
                    onMain { callBack.onSuccess(data) }
                } catch (e: Exception) {
                    onMain { callBack.onError(e.message) }
                }
            }
        })
    }

    private fun onMain(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    companion object {
        private val instance = OkHttpUtils()

        fun getInstance() = instance
    }
}
