/*
 * Runs a phone-number login screen that asks the server for an SMS code, counts down before
 * another code can be requested, then posts the phone, code and msg_id to log in. The send button
 * needs an 11-character number; a reply carrying msg_id stores it and starts the 60-second
 * TimeCount, which relabels that button. The login button is gated on the agreement image being
 * visible, and a status-1 reply saves the token in SaveUtil and routes by the first channel entry
 * and the user fields. Other server calls route the same way: requestChannel leads into
 * requestUserDetail, and requestFast posts the token field. Each network callback either opens
 * another activity and finishes this one, or shows a toast and leaves the screen open.
 */
package com.callezo.callezo.ui.activity.login

import android.content.Intent
import android.content.pm.PackageManager
import android.os.CountDownTimer
import android.view.View
import android.widget.ImageButton
import com.google.gson.Gson
import com.hyphenate.chat.ChatClient
import com.umeng.analytics.MobclickAgent
import com.callezo.callezo.R
import com.callezo.callezo.base.BaseActivity
import com.callezo.callezo.bean.ChannelBean
import com.callezo.callezo.bean.LoginResponse
import com.callezo.callezo.bean.UserDetailBean
import com.callezo.callezo.bean.ValidationResponse
import com.callezo.callezo.constant.ApiConfig
import com.callezo.callezo.ui.activity.VipActivity
import com.callezo.callezo.ui.activity.agreement.ClauseActivity
import com.callezo.callezo.ui.activity.agreement.PrivateActivity
import com.callezo.callezo.ui.activity.home.HomeActivity
import com.callezo.callezo.utils.APKVersionCodeUtils
import com.callezo.callezo.utils.Logger
import com.callezo.callezo.utils.OkHttpUtils
import com.callezo.callezo.utils.SaveUtil
import com.callezo.callezo.utils.StatusBarUtil2
import com.callezo.callezo.utils.click
import com.callezo.callezo.utils.isNotNull
import com.callezo.callezo.utils.toast
import kotlinx.android.synthetic.main.activity_login_id.*
import org.json.JSONObject

class LoginIdActivity : BaseActivity() {


    /**
     * Shared countdown for tvValidation. It is created in initData and driven by the lifecycle
     * hooks, so every use goes through ?. in case it is still null.
     */
    private var time: TimeCount? = null
    /**
     * Set only when a code request returns a msg_id, then echoed back by requestValidationLogin so
     * the server can match the code to that request.
     */
    private var msg_id = ""
    /**
     * This is the token that requestFast posts, kept apart from the one stored in SaveUtil.
     */
    private var token = ""
    override fun onResume() {
        super.onResume()
        // A running countdown is cancelled before onFinish() puts the send button back to its idle
        // label and state.
        time?.cancel()
        time?.onFinish()
    }

    /**
     * Only the button's label and state are reset here; the timer is not cancelled, so a running
     * countdown can still reach onTick.
     */
    override fun onPause() {
        super.onPause()
        time?.onFinish()
    }

    /**
     * Cancelling stops later onTick calls from touching tvValidation after the activity is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        time?.cancel()
    }

    override fun initData() {
        // The timer runs for 60000 ms and ticks every 1000 ms, so the label counts down in whole
        // seconds.
        time = TimeCount(60000, 1000)
    }

    override fun initView() {
        findViewById<ImageButton>(R.id.toolbar_left_image_back)?.setOnClickListener {
           onBackPressed()
        }
        StatusBarUtil2.with(this).init()
        // ivSelect's visibility doubles as the agreement checkbox state, which checkSelect reads
        // before login.
        selectLayout.click {
            if (ivSelect.visibility==View.VISIBLE) ivSelect.visibility=View.GONE else ivSelect.visibility=View.VISIBLE
        }
        tvUserRegister.click {
            startActivity(Intent(this, ClauseActivity::class.java))
        }
        tvPrivate.click {
            startActivity(Intent(this, PrivateActivity::class.java))
        }
        tvValidation.click {
            // Only the length is checked, so any 11 characters pass and the server decides whether
            // the number is valid.
            if (etPhone.text.toString().trim().length==11){
                requestValidation()
            }else{
                toast(this,"请输入正确的手机号")
            }

        }
        tvValidationLogin.click {
            // Only the agreement is checked here; an empty phone or code still goes to the server
            // and comes back as a status code.
            if (checkSelect()){
                // The loading indicator is hidden after every status branch in onSuccess and in
                // onError.
                showLoading()
                requestValidationLogin()
            }else{
                toast(this,"请勾选协议")
            }
        }
        MobclickAgent.onEvent(this, "go_login")
    }

    override fun onBackPressed() {
        super.onBackPressed()
        finish()
    }

    /**
     * 请求验证码登录
     */
    private fun requestValidationLogin() {
        // The body carries mobile, code and the msg_id from the last code request, plus the flavor
        // as channel.
        val json = JSONObject()
        json.put("app_id", 283)
        json.put("mobile", etPhone.text.toString().trim())
        json.put("code", etValidation.text.toString().trim())
        json.put("msg_id", msg_id)
        json.put("channel", APKVersionCodeUtils.getFlavor())

        Logger.d("test", "请求验证码登录 json:$json")


        OkHttpUtils.getInstance().postJson(ApiConfig.requestLoginValidation, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "请求验证码登录++++++++++++++++")
                val result = Gson().fromJson(data.toString(), LoginResponse::class.java)
                // Statuses -6, -4, -2 and -1 each show a toast. Any other status shows nothing,
                // but hideLoading still runs after the when.
                when (result.status) {
                    1 -> {
                        // The new token goes only to SaveUtil; the field token that requestFast
                        // sends is not changed.
                        SaveUtil.setToken(result.token)
                        // Only the first channel entry decides the route. A null channel list goes
                        // straight to HomeActivity.
                        if (result.channel!=null){

                            // With status 1 the user fields choose the screen; with status -1 a
                            // chat login is tried; any other value leaves the activity open.
                            when(result.channel[0].status){
                               1 ->{
                                   if (result.user==null){
                                       startActivity(Intent(this@LoginIdActivity, HomeActivity::class.java))
                                       finish()
                                   } else if (result.user.member_time == null && result.user.login_num <= result.channel[0].status_num && Integer.valueOf(result.user.is_tourist) != 1) {
                                       startActivity(Intent(this@LoginIdActivity, VipActivity::class.java).putExtra("login", "login"))
                                       finish()
                                   } else {
                                       startActivity(Intent(this@LoginIdActivity, HomeActivity::class.java))
                                       finish()
                                   }
                               }
                               -1 ->{
                                   // Without hx_username nothing further happens, and the screen
                                   // stays open with loading hidden.
                                   if (result.user?.hx_username.isNotNull){
                                       MobclickAgent.onEvent(this@LoginIdActivity, "login")
                                       // login is posted to the main thread from inside the HTTP
                                       // callback.
                                       runOnUiThread {
                                           login(result.user.hx_username, result.user.hx_password)
                                       }
                                   }
                               }
                            }

                        }else{
                            startActivity(Intent(this@LoginIdActivity, HomeActivity::class.java))
                            finish()
                        }
                    }
                    -6 -> showToastFailure("登录失败")
                    -4 -> showToastFailure("验证失败")
                    -2 -> showToastFailure("验证码输入错误")
                    -1 -> showToastFailure("请重新获取验证码")
                }
                hideLoading()
            }

            override fun onError(meg: String?) {
                hideLoading()
                showToastFailure("登录失败")
                Logger.d("test", "请求验证码登录 meg:$meg")
            }
        })
    }
    /**
     * An existing chat session is reused instead of logging in again; both routes end in
     * toChatActivity.
     */
    private fun login(uname: String, upwd: String) {
        /**
         * 是否已经登录过，如果没有登录过，再进行登录操作。
         */

        if (ChatClient.getInstance().isLoggedInBefore) {
            toChatActivity()
        } else {
            ChatClient.getInstance().login(uname, upwd, object : com.hyphenate.helpdesk.callback.Callback {
                override fun onSuccess() {

                    toChatActivity()
                }

                override fun onProgress(progress: Int, status: String) {

                }

                // A failed chat login leaves the activity open.
                override fun onError(code: Int, error: String) {
                    // The toast is wrapped in runOnUiThread because it runs inside the chat
                    // client's callback.
                    runOnUiThread { showToastFailure("登录失败") }

                }
            })
        }
    }

    /**
     * This only finishes this activity, so the user returns to whatever lies below it in the back
     * stack.
     */
    private fun toChatActivity() {
        finish()
    }

    /**
     * 请求用户详情
     */
    private fun requestUserDetail(statusNum: Int) {
        // It applies the same VIP-or-home rule as the status-1 login branch, with statusNum taken
        // from the channel reply. Every outcome, including onError, opens a screen and finishes
        // this one.
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        Logger.d("test", "用户详情 json")
        OkHttpUtils.getInstance().postJson(ApiConfig.requestUserDetail, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "用户详情 data:$data")
                val result = Gson().fromJson(data.toString(), UserDetailBean::class.java)
                if (result.data == null) {
                    startActivity(Intent(this@LoginIdActivity, HomeActivity::class.java))
                    finish()
                } else if (result.data.member_time == null && result.data.login_num <= statusNum && Integer.valueOf(result.data.is_tourist) != 1) {
                    startActivity(Intent(this@LoginIdActivity, VipActivity::class.java).putExtra("login", "login"))
                    finish()
                } else {
                    startActivity(Intent(this@LoginIdActivity, HomeActivity::class.java))
                    finish()
                }
            }

            override fun onError(meg: String?) {
                startActivity(Intent(this@LoginIdActivity, HomeActivity::class.java))
                finish()
            }
        })
    }

    /**
     * It sends the saved token and the UMENG_CHANNEL name as code; the reply's first entry decides
     * whether to go home or look up user details.
     */
    private fun requestChannel() {
        val json = JSONObject()
        json.put("token", SaveUtil.getToken())
        json.put("app_id", 283)
        json.put("code", getChannelName())
        Logger.d("test", "获取支付信息+++++ json")
        OkHttpUtils.getInstance().postJson(ApiConfig.requestChannel, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "获取支付信息+++++ data:$data")
                val result = Gson().fromJson(data.toString(), ChannelBean::class.java)
                if (result.data != null) {
                    // Status -1 goes to HomeActivity, and status 1 passes statusNum on to
                    // requestUserDetail. Any other status leaves this activity open.
                    when (result.data[0].status) {
                        -1 -> {
                            startActivity(Intent(this@LoginIdActivity, HomeActivity::class.java))
                            finish()
                        }
                        // statusNum plays the role that status_num has in the login branch, as the
                        // login_num threshold for showing VipActivity.
                        1 -> requestUserDetail(result.data[0].statusNum)
                    }
                } else {
                    startActivity(Intent(this@LoginIdActivity, HomeActivity::class.java))
                    finish()
                }
            }

            override fun onError(meg: String?) {
                startActivity(Intent(this@LoginIdActivity, HomeActivity::class.java))
                finish()
            }
        })
    }

    /**
     * 一键登录
     */
    private fun requestFast() {
        // It posts to the same endpoint as the code login, but with the token field in place of
        // mobile, code and msg_id.
        val json = JSONObject()
        json.put("app_id", 283)
        json.put("token", token)
        json.put("channel", getChannelName())
        Logger.d("test", "一键登录 json")

        OkHttpUtils.getInstance().postJson(ApiConfig.requestLoginValidation, json.toString(), object : OkHttpUtils.HttpCallBack {
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "一键登录 data")
                val result = Gson().fromJson(data.toString(), LoginResponse::class.java)
                // Only status 1 acts, saving the new token and going home. Every other status, and
                // onError, only logs or does nothing.
                if (result.status == 1) {
                    SaveUtil.setToken(result.token)
                    startActivity(Intent(this@LoginIdActivity, HomeActivity::class.java))
                    finish()
                }
            }

            override fun onError(meg: String?) {
                Logger.d("test", "请求验证码登录 meg:$meg")
            }
        })
    }

    private fun requestValidation() {
        // Unlike the other calls, this one is a GET, with mobile and app_id passed as a string
        // map.
        val map=HashMap<String,String>()
        map["mobile"]=etPhone.text.toString().trim()
        map["app_id"]="283"
        OkHttpUtils.getInstance().getJson(ApiConfig.requestValidation,map,object : OkHttpUtils.HttpCallBack{
            override fun onSuccess(data: JSONObject) {
                Logger.d("test", "请求获取验证码 data:$data")
                val result = Gson().fromJson(data.toString(), ValidationResponse::class.java)
                // The two checks are independent, so a reply with status -1 and a msg_id shows the
                // phone-number toast and still starts the countdown.
                if (result != null && result.status == -1) {
                    toast(this@LoginIdActivity,"请输入正确的手机号")
                }
                if (result != null && result.msg_id.isNotNull) {
                    msg_id = result.msg_id
                    // The countdown starts only once a msg_id arrives, so a failed request leaves
                    // the send button usable.
                    time?.start()
                    toast(this@LoginIdActivity,"获取验证码")
                }
            }

            override fun onError(meg: String?) {
                Logger.d("test", "请求获取验证码meg:$meg")
            }
        })
    }
    private fun checkSelect():Boolean{
        return ivSelect.visibility==View.VISIBLE
    }
    /**
     * It reads the UMENG_CHANNEL meta-data string from the manifest and falls back to the empty
     * initial value when the package info, its meta-data or the key is missing.
     */
    fun getChannelName(): String {
        var flavorsName = ""
        try {
            val pm = packageManager
            if (pm != null) {
                val info = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA)
                if (info != null)
                {
                    val metaData = info.metaData
                    if (metaData != null)
                    {
                        val channel = metaData.getString("UMENG_CHANNEL")
                        if (channel != null) {
                            flavorsName = channel
                        }
                    }
                }
            }
        } catch (e: ExceptionInInitializerError) {
            e.printStackTrace()
        }

        return flavorsName
    }
    override fun start() {
    }

    override fun layoutId(): Int = R.layout.activity_login_id

    /**
     * 60秒倒计时
     */
    inner class TimeCount(millisInFuture: Long, countDownInterval: Long) : CountDownTimer(millisInFuture, countDownInterval) {
        /**
         * onResume and onPause also call this directly to reset the button. It restores isEnabled
         * as well, though onTick only clears isClickable.
         */
        override fun onFinish() {
            tvValidation.text = "获取验证码"
            tvValidation.isClickable = true
         tvValidation.isEnabled=true
        }

        override fun onTick(millisUntilFinished: Long) {
            tvValidation.isClickable = false
        // The remaining milliseconds are divided as integers, so 42500 ms shows 42.
        tvValidation.text = "重发(${millisUntilFinished / 1000})"
        }
    }
}
