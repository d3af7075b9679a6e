/*
 * Runs the WeChat login paths under Robolectric against the in-process backend. The first test
 * covers the login screen's WeChat button when nothing can receive the SDK's intent. The other two
 * launch the callback activity with a built answer from the WeChat app. Each later screen is
 * reached by awaiting the next started intent and launching it with follow, so each test runs
 * strictly in order. Results are read back from backend.state, always under its lock, and from the
 * app's preferences.
 */
package com.welvarix.hyzn.intelligent_office.jobs

import android.content.Intent
import android.os.Bundle
import com.tencent.mm.opensdk.channel.a.a as MMessage
import com.tencent.mm.opensdk.constants.Build as WXBuild
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.welvarix.hyzn.intelligent_office.AppTest
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.activity.BindingPhoneActivity
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.WeiXinLoginActivity
import com.welvarix.hyzn.intelligent_office.wxapi.WXEntryActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/**
 * WeChat: the login button with no WeChat app installed, and the WeChat app's answer
 * (what the host would deliver) reaching the callback activity: a bound account logs in through
 * WeiXinLoginActivity, an unknown one binds a phone first.
 */
class StartAccountWeChatTest : AppTest() {

    /** the intent the WeChat app sends back after the user allowed the login: SendAuth.Resp with [code] */
    private fun weChatAnswer(code: String): Intent {
        // The response fields go into the bundle through toBundle, and the extras added below
        // carry the message data around them.
        val bundle = Bundle()
        SendAuth.Resp().apply {
            this.code = code
            // ERR_OK is the allowed case, so the code set above is passed on to the backend; the
            // tests later find that same string stored as the user's weChatId.
            errCode = BaseResp.ErrCode.ERR_OK
            state = "wechat_sdk_demo_test"
        }.toBundle(bundle)
        // content and sender are locals because each is used twice: once as its own extra and once
        // as an argument to MMessage.a for the checksum extra.
        val content = "weixin://sendresp?appid=YOUR_WECHAT_APP_ID"
        val sender = "com.tencent.mm"
        // The intent names WXEntryActivity directly so Robolectric.buildActivity can start it as
        // if the WeChat app had delivered it.
        return Intent(app, WXEntryActivity::class.java).putExtras(bundle)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", WXBuild.SDK_INT)
            .putExtra("_mmessage_appPackage", sender)
            .putExtra("_mmessage_checksum", MMessage.a(content, WXBuild.SDK_INT, sender))
    }

    /**
     * Returns the backend's user id for the token the app saved in preferences, or null when the
     * backend does not know that token.
     */
    private fun tokenUser(): Int? = synchronized(backend.state) { backend.state.tokens[prefs().getString("token", "")] }

    /** the HTTP requests the backend served (the WebSocket aside) */
    private fun requests() = synchronized(backend.state) { backend.state.requests.filterNot { "/websocket/" in it } }

    @Test
    fun weChatButtonWithoutTheWeChatAppStaysOnTheLoginScreen() {
        // no WeChat app installed: nothing resolves the intent the SDK sends to it
        shadowOf(app).checkActivities(true)
        // With checkActivities(true) set just above, Robolectric throws ActivityNotFoundException
        // for an intent that no activity resolves, instead of recording it as started.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val before = requests()
        login.click(R.id.weixin)
        settle()
        assertNull(nextStarted())
        assertFalse(login.isFinishing)
        // Comparing the request lists from before and after the click proves the click sent
        // nothing to the backend.
        assertEquals(before, requests())
        // Even without the WeChat app, the login screen is expected to have registered a receiver
        // for this action.
        assertTrue(shadowOf(app).registeredReceivers.any {
            it.intentFilter.hasAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP")
        })
    }

    @Test
    fun unknownWeChatAccountBindsAPhoneAndLogsIn() {
        // No user is bound to "wx-auth-1" yet, so the backend's appLogin answer leads to
        // BindingPhoneActivity rather than a login. That route also records the code, which
        // appRegister later requires before binding.
        val entry = Robolectric.buildActivity(WXEntryActivity::class.java, weChatAnswer("wx-auth-1")).setup().get()
        val binding = follow(awaitStarted(), BindingPhoneActivity::class.java).get()
        assertTrue(entry.isFinishing)

        // The trailing letter makes the number invalid. The expected toast is not the backend's
        // checkPhone message, so this step tests the app's own check.
        binding.type(R.id.phone, "1380000000a")
        binding.click(R.id.btn_verification)
        assertEquals("请输入正确的手机号", toast())
        binding.type(R.id.phone, seeded.phone)
        binding.click(R.id.btn_verification)
        awaitToast("验证码已发送")
        val code = synchronized(backend.state) { backend.state.codes[seeded.phone]!! }
        // Always picks a code that differs from the real one: if the real code is 000000 it types
        // 000001, otherwise 000000.
        binding.type(R.id.verification, if (code == "000000") "000001" else "000000")
        binding.click(R.id.login)
        awaitToast("验证码错误")
        // checkCode rejects the wrong code before any binding takes place, so the account must
        // still have no WeChat id.
        assertNull(synchronized(backend.state) { backend.state.userByPhone(seeded.phone)!!.weChatId })

        binding.type(R.id.verification, code)
        binding.click(R.id.login)
        follow(awaitStarted(), MainActivity::class.java)
        // With the right code, appRegister binds "wx-auth-1" to the existing user found by phone
        // and issues that user's session token.
        assertEquals("wx-auth-1", synchronized(backend.state) { backend.state.userByPhone(seeded.phone)!!.weChatId })
        assertEquals(seeded.userId, tokenUser())
        assertTrue(prefs().getBoolean("islogin", false))
    }

    @Test
    fun boundWeChatAccountLogsInThroughTheWeChatLoginScreen() {
        // Binding the id before the answer arrives makes appLogin find the user and return a
        // token, which sends the app to WeiXinLoginActivity.
        synchronized(backend.state) { backend.state.userByPhone(seeded.phone)!!.weChatId = "wx-auth-2" }
        Robolectric.buildActivity(WXEntryActivity::class.java, weChatAnswer("wx-auth-2")).setup()
        val wx = follow(awaitStarted(), WeiXinLoginActivity::class.java).get()
        // The screen shows the bound phone number with its middle digits masked.
        assertEquals("138****0000", wx.text(R.id.phone))

        // Before R.id.check has been clicked, register1 must do nothing: no new screen and no
        // login flag.
        wx.click(R.id.register1)
        settle()
        assertNull(nextStarted())
        assertFalse(prefs().getBoolean("islogin", false))

        wx.click(R.id.check)
        wx.click(R.id.register1)
        follow(awaitStarted(), MainActivity::class.java)
        assertTrue(wx.isFinishing)
        assertEquals(seeded.userId, tokenUser())
        assertEquals("演示用户", prefs().getString("username", null))
    }
}
