/*
 * Robolectric tests that drive the sign-in screen through its views and check the requests it
 * sends, the toasts and dialogs it shows, the screens it starts and the token it saves. Each test
 * enqueues canned JSON on a MockWebServer bound to ApiConfig.BASE_URL's port, so the screen's own
 * HTTP calls reach it. Replies come back on OkHttp threads and are posted to the main looper, so
 * checks on their effects go through waitUntil, which idles that looper.
 */
package com.callezo.callezo.ui.activity.login

import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.callezo.callezo.R
import com.callezo.callezo.constant.ApiConfig
import com.callezo.callezo.ui.activity.VipActivity
import com.callezo.callezo.ui.activity.agreement.ClauseActivity
import com.callezo.callezo.ui.activity.agreement.PrivateActivity
import com.callezo.callezo.ui.activity.home.HomeActivity
import com.callezo.callezo.utils.SaveUtil
import com.hyphenate.chat.ChatClient
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginIdActivityTest {

    @get:Rule
    val backend = MockWebServer().apply { start(ApiConfig.BASE_URL.toHttpUrl().port) }

    private fun open() = Robolectric.buildActivity(LoginIdActivity::class.java).setup()

    private fun LoginIdActivity.click(id: Int) = findViewById<View>(id)!!.performClick()

    private fun LoginIdActivity.text(id: Int) = findViewById<TextView>(id)!!

    private fun answer(json: String) = backend.enqueue(MockResponse().setBody(json))

    /**
     * Polls for up to five seconds. Each pass sleeps 10 ms so the OkHttp thread can finish, then
     * runs what it posted to the main looper; the assert fails with "timed out" once the deadline
     * passes.
     */
    private fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    private fun nextScreen(activity: LoginIdActivity): Intent {
        var next: Intent? = null
        // nextStartedActivity removes the intent it returns, so the loop stops at the first
        // started screen.
        waitUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        assertTrue(activity.isFinishing)
        return next!!
    }

    private fun requestCode(activity: LoginIdActivity, phone: String) {
        activity.text(R.id.etPhone).setText(phone)
        activity.click(R.id.tvValidation)
    }

    /**
     * Ticks the consent box (a second click would untick it), fills a phone and code, queues the
     * reply and returns the posted body. takeRequest gives null after 5 s, and !! turns that into
     * a failure.
     */
    private fun signIn(activity: LoginIdActivity, answer: String): JSONObject {
        activity.click(R.id.selectLayout)
        activity.text(R.id.etPhone).setText("13800138000")
        activity.text(R.id.etValidation).setText("123456")
        answer(answer)
        activity.click(R.id.tvValidationLogin)
        return JSONObject(backend.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
    }

    @Test
    fun `the launcher opens the sign-in screen, which sets the status bar and reports go_login`() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activity = Robolectric.buildActivity(LoginIdActivity::class.java, launch).setup().get()
        assertEquals(Color.WHITE, activity.window.statusBarColor)
        // MobclickAgent.onEvent logs "packageName: eventId" under the MobclickAgent tag, so
        // matching the suffix finds the go_login event.
        assertTrue(ShadowLog.getLogsForTag("MobclickAgent").any { it.msg.endsWith("go_login") })
    }

    @Test
    fun `the back button closes the screen`() {
        val activity = open().get()
        activity.click(R.id.toolbar_left_image_back)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `the consent box toggles the tick, and signing in without it only asks for it`() {
        val activity = open().get()
        activity.click(R.id.tvValidationLogin)
        assertEquals("请勾选协议", ShadowToast.getTextOfLatestToast())
        assertEquals(0, backend.requestCount)
        activity.click(R.id.selectLayout)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ivSelect)!!.visibility)
        activity.click(R.id.selectLayout)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ivSelect)!!.visibility)
    }

    @Test
    fun `the agreement links open the user agreement and the privacy policy`() {
        val activity = open().get()
        activity.click(R.id.tvUserRegister)
        assertEquals(ClauseActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        activity.click(R.id.tvPrivate)
        assertEquals(PrivateActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun `asking for a code sends the phone, starts the countdown, and pausing puts the label back`() {
        val controller = open()
        val label = controller.get().text(R.id.tvValidation)
        answer("""{"status":1,"msg_id":"m1"}""")
        // The spaces around the number are expected to be trimmed before it is sent as the mobile
        // parameter.
        requestCode(controller.get(), " 13800138000 ")
        val url = backend.takeRequest(5, TimeUnit.SECONDS)!!.requestUrl!!
        assertEquals("13800138000", url.queryParameter("mobile"))
        assertEquals("283", url.queryParameter("app_id"))
        // A successful reply toasts the idle label's text. The label then shows the countdown from
        // 60 and stops taking clicks.
        waitUntil { ShadowToast.getTextOfLatestToast() == "获取验证码" }
        waitUntil { label.text.toString() == "重发(60)" && !label.isClickable }
        controller.pause()
        assertEquals("获取验证码", label.text.toString())
        assertTrue(label.isClickable)
    }

    @Test
    fun `a phone number that is short or that the backend refuses gets the phone toast`() {
        val activity = open().get()
        // Ten digits fail the local check, so no request is made. "1380013800x" has eleven
        // characters, so it passes that check and is sent, and the backend's status -1 brings the
        // same toast.
        requestCode(activity, "1380013800")
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        assertEquals(0, backend.requestCount)
        answer("""{"status":-1}""")
        requestCode(activity, "1380013800x")
        waitUntil { ShadowToast.shownToastCount() == 2 }
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast())
        assertEquals("获取验证码", activity.text(R.id.tvValidation).text.toString())
    }

    @Test
    fun `signing in posts the code with the kept msg_id, saves the token and goes home`() {
        val activity = open().get()
        answer("""{"status":1,"msg_id":"m7"}""")
        requestCode(activity, "13800138000")
        waitUntil { ShadowToast.getTextOfLatestToast() == "获取验证码" }
        // Drains the code request so that signIn's takeRequest gets the sign-in post.
        backend.takeRequest()
        val body = signIn(activity, """{"status":1,"token":"t1"}""")
        // Android's JSONObject keeps insertion order, so this exact string also checks key order
        // and that app_id is a number. msg_id is m7 from the code reply, and channel is the
        // flavour name.
        assertEquals("""{"app_id":283,"mobile":"13800138000","code":"123456","msg_id":"m7","channel":"official"}""",
            body.toString())
        assertEquals(HomeActivity::class.java.name, nextScreen(activity).component!!.className)
        assertEquals("t1", SaveUtil.getToken())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun `with channel status 1 a new user within the count goes to VIP and a member goes home`() {
        // This user has no member_time, and login_num 3 equals status_num 3. Equality still counts
        // as within the count, so the first sign-in leads to VIP.
        val user = """"login_num":3,"is_tourist":"0","hx_username":"u","hx_password":"p""""
        val channel = """"channel":[{"status":1,"status_num":3}]"""
        var activity = open().get()
        signIn(activity, """{"status":1,"token":"t",$channel,"user":{$user}}""")
        val vip = nextScreen(activity)
        assertEquals(VipActivity::class.java.name, vip.component!!.className)
        assertEquals("login", vip.getStringExtra("login"))
        // A fresh screen is needed because the first one is finishing; adding member_time makes
        // the same counts go home.
        activity = open().get()
        signIn(activity, """{"status":1,"token":"t",$channel,"user":{"member_time":"2027-01-01",$user}}""")
        assertEquals(HomeActivity::class.java.name, nextScreen(activity).component!!.className)
    }

    @Test
    fun `with channel status -1 the user is signed in to chat and the screen closes`() {
        val activity = open().get()
        // With status -1 the screen signs in to chat with hx_username and hx_password and closes
        // without starting another screen. ChatClient.login here succeeds for any non-empty pair.
        signIn(activity, """{"status":1,"token":"t","channel":[{"status":-1,"status_num":0}],
            "user":{"login_num":1,"is_tourist":"0","hx_username":"u1","hx_password":"p1"}}""")
        waitUntil { activity.isFinishing }
        assertTrue(ChatClient.getInstance().isLoggedInBefore)
        assertNull(shadowOf(activity).nextStartedActivity)
        val noUser = open().get()
        // With no user object the screen stays open and only the loading view closes, which is
        // what waitUntil waits for.
        signIn(noUser, """{"status":1,"token":"t","channel":[{"status":-1,"status_num":0}]}""")
        waitUntil { !ShadowDialog.getLatestDialog().isShowing }
        assertFalse(noUser.isFinishing)
    }

    @Test
    fun `a wrong code shows its failure toast and closes the loading view`() {
        val activity = open().get()
        // Status -2 gives the wrong-code toast, hides the loading view and keeps the screen open.
        signIn(activity, """{"status":-2}""")
        waitUntil { ShadowToast.getTextOfLatestToast() == "验证码输入错误" }
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)
    }

    @Test
    fun `the channel name is the manifest's UMENG_CHANNEL`() {
        // getChannelName reads UMENG_CHANNEL from the manifest, which is expected to equal the
        // flavour name sent at sign-in.
        assertEquals("official", open().get().getChannelName())
    }
}
