/*
 * Robolectric tests that drive the app's activities by typing into and clicking views, then check
 * the activity started next, toasts and popup windows, and what reached the backend. Backend facts
 * are read from its state object while holding that object's monitor: the request paths it served,
 * the user a stored token maps to, a phone's password, and the SMS code it issued, which the app
 * never shows. Permission prompts are answered by replaying the splash's last request with a
 * chosen result, so the splash must have requested before an answer is given. Local refusals are
 * checked by settling and then asserting that no request for the path was served.
 */
package com.welvarix.hyzn.intelligent_office.jobs

import android.Manifest
import android.content.pm.PackageManager
import android.provider.Settings
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import backend.Backend
import com.welvarix.hyzn.intelligent_office.AppTest
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.init.SplashsActivity
import com.welvarix.hyzn.intelligent_office.view.activity.ChangePasswordActivity
import com.welvarix.hyzn.intelligent_office.view.activity.ForgetPasswordActivity
import com.welvarix.hyzn.intelligent_office.view.activity.IpSettingActivity
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.PhoneNumberLoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.RegistrationActivity
import com.welvarix.hyzn.intelligent_office.view.activity.WebActivity
import java.net.URL
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/**
 * The start (agreement popup, its links, decline, permissions, saved login), the server
 * address, account login, SMS login, registration, forgotten and changed password, and logout,
 * each through the screens against the backend stand-in.
 */
class StartAccountTest : AppTest() {

    /**
     * These seven permissions are granted to the application shadow before launch when the answer
     * is a grant. Later permission checks then see them as held; with a denial nothing is granted
     * and the checks still fail.
     */
    private val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
        Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
        Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)

    /** the splash launched; the system answers its permission request with [result] for each */
    private fun splash(result: Int = PackageManager.PERMISSION_GRANTED): SplashsActivity {
        // The grant happens before launch, so a check the splash makes during creation already
        // sees the permissions. For a denial the app keeps no permissions at all.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*permissions)
        // The answer is given right after launch, so the splash must request permissions while it
        // is being created; otherwise answer has no request to replay.
        return launch(SplashsActivity::class.java).get().also { answer(it, result) }
    }

    /**
     * This reads Robolectric's record of the most recent requestPermissions call and feeds the
     * same request code and permission names back, with every result set to the one value. Each
     * call therefore answers the latest request, which is what lets the refusal test loop.
     */
    private fun answer(splash: SplashsActivity, result: Int) {
        val asked = shadowOf(splash).lastRequestedPermission
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { result })
    }

    /** whether [b] served a request for [path] */
    private fun served(path: String, b: Backend = backend) =
        synchronized(b.state) { b.state.requests.any { it.substringAfter(' ').substringBefore('?') == path } }

    /** the user's id that a token stored by the app stands for */
    private fun tokenUser(): Int? = synchronized(backend.state) { backend.state.tokens[prefs().getString("token", "")] }

    /**
     * The result is null when no user has that phone number, which the registration tests rely on
     * to show that no account was created.
     */
    private fun password(phone: String) = synchronized(backend.state) { backend.state.userByPhone(phone)?.password }

    /**
     * The backend stores the code only in its codes map, so this is the only way the test can
     * learn it. The !! throws when no code was sent for the phone, so call this only after the
     * sent-code toast has been awaited.
     */
    private fun code(phone: String) = synchronized(backend.state) { backend.state.codes[phone]!! }

    /**
     * This returns a fresh login activity. Any earlier login screen stays alive, as the
     * server-address test relies on.
     */
    private fun login(): LoginActivity = launch(LoginActivity::class.java).get()

    /** the login screen's form filled and sent (agreement ticked) */
    private fun LoginActivity.logIn(phone: String, password: String, tick: Boolean = true) {
        type(R.id.phone, phone)
        type(R.id.password, password)
        // The box is clicked once per call. With tick set to false the box is left as it is, which
        // lets the account-login test send the form unticked first.
        if (tick) click(R.id.check)
        click(R.id.login)
    }

    /** the main screen of the logged-in owner, on its My tab */
    private fun myTab(): MainActivity {
        loggedIn()
        val main = startMain().get()
        main.click(R.id.my)
        // The log_out view may not exist until the tab's content is attached. The ?. with == true
        // counts a missing view as not shown, and the wait goes on.
        idleUntil { main.findViewById<View>(R.id.log_out)?.isShown == true }
        return main
    }

    // ---- 1. start

    @Test
    fun declineClosesTheAppWithoutStartingAnything() {
        val splash = splash()
        // The first popup after launch holds the agreement; cancel_rb is its decline button.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.cancel_rb).performClick()
        settle()
        assertTrue(splash.isFinishing)
        assertNull(nextStarted())
        // Reading with a default of false means the test passes both when the flag is absent and
        // when it is written as false. It fails only if declining stored true.
        assertFalse(prefs().getBoolean("first", false))
    }

    @Test
    fun agreementWordsOpenTheServedPages() {
        splash()
        val tips = shadowOf(app).latestPopupWindow.contentView.findViewById<TextView>(R.id.tips)
        val text = tips.text as Spanned
        // getSpans does not promise text order, so the spans are sorted by start offset so that
        // zip pairs each span with its expected title and path.
        val links = text.getSpans(0, text.length, ClickableSpan::class.java).sortedBy { text.getSpanStart(it) }
        val expected = listOf(Triple("《用户协议》", "用户协议", "/html/yhfwxy.html"), Triple("《隐私政策》", "隐私政策", "/html/yszc.html"))
        // zip stops at the shorter list, so this size check is what keeps an extra or missing link
        // from going unnoticed.
        assertEquals(expected.size, links.size)
        for ((link, page) in links.zip(expected)) {
            assertEquals(page.first, text.subSequence(text.getSpanStart(link), text.getSpanEnd(link)).toString())
            link.onClick(tips)
            val web = follow(awaitStarted(), WebActivity::class.java).get()
            assertEquals(page.second, web.text(R.id.toolbar_title))
            val url = shadowOf(web.findViewById<WebView>(R.id.webView)).lastLoadedUrl
            // Each agreement page must load from the running backend's base URL plus the fixed
            // path, for example baseUrl + "/html/yszc.html".
            assertEquals(backend.baseUrl + page.third, url)
            // This fetches the page over HTTP from the backend, so it checks that the page is
            // really served and that its body contains the same word the toolbar title shows.
            assertTrue(URL(url).readText().contains(page.second))
        }
    }

    @Test
    fun savedLoginGoesStraightToTheMainScreen() {
        // This sets the flag that the decline test expects to stay false, and sets it before
        // launch. commit writes it before returning.
        prefs().edit().putBoolean("first", true).commit()
        loggedIn()
        val splash = splash()
        follow(awaitStarted(), MainActivity::class.java)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun refusedPermissionsAreAskedAgainThenTheSettingsOpen() {
        // The splash is launched directly, so no permission is pre-granted and nothing is answered
        // until the loop below.
        val splash = launch(SplashsActivity::class.java).get()
        // Six denials in a row each lead to a new request without finishing the splash; the
        // seventh, below, gives up.
        repeat(6) {
            answer(splash, PackageManager.PERMISSION_DENIED)
            assertFalse(splash.isFinishing)
        }
        // No popup window was shown during the denied rounds.
        assertNull(shadowOf(app).latestPopupWindow)
        answer(splash, PackageManager.PERMISSION_DENIED)
        assertEquals("请给获取精确位置权限", toast())
        // Other intents may be queued ahead of the settings one, so the queue is drained until an
        // app-details intent is found. generateSequence ends at the first null, which leaves
        // settings null and fails the next assertion if none was started.
        val settings = generateSequence { shadowOf(app).nextStartedActivity }.firstOrNull {
            it.action == Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        }
        // The intent's data must name this package; for a URI such as package:<name>,
        // schemeSpecificPart is the name.
        assertEquals(app.packageName, settings?.data?.schemeSpecificPart)
        assertTrue(splash.isFinishing)
    }

    // ---- 2. server address

    @Test
    fun serverAddressIsSavedAndLaterRequestsGoThere() {
        // A second backend with its own port and seeded owner lets the test tell which server a
        // request reached. The finally block shuts it down even when an assertion fails.
        val other = Backend().start()
        try {
            val otherOwner = other.seed()
            val login = login()
            login.click(R.id.appCompatTextView)
            // The setting screen is awaited only after the second click on this view.
            login.click(R.id.appCompatTextView)
            val setting = follow(awaitStarted(), IpSettingActivity::class.java).get()
            assertEquals(listOf("127.0.0.1", backend.port.toString()), listOf(setting.text(R.id.ip_address), setting.text(R.id.port_number)))
            setting.click(R.id.test)
            assertEquals(listOf("192.168.2.224", "8080"), listOf(setting.text(R.id.ip_address), setting.text(R.id.port_number)))
            setting.click(R.id.official)
            assertEquals(listOf("office.example", ""), listOf(setting.text(R.id.ip_address), setting.text(R.id.port_number)))
            // Picking the official preset already stores ip, without save being pressed.
            assertEquals("office.example", prefs().getString("ip", null))

            // The spaces around the address are typed on purpose; the value saved below has no
            // spaces, so input is trimmed before saving.
            setting.type(R.id.ip_address, " 127.0.0.1 ")
            setting.type(R.id.port_number, other.port.toString())
            setting.click(R.id.save)
            assertEquals("保存成功", toast())
            assertTrue(setting.isFinishing)
            assertEquals(listOf("127.0.0.1", other.port.toString()), listOf(prefs().getString("ip", null), prefs().getString("port", null)))

            // The original login screen, still alive, sends this login. The two checks below show
            // it went to the new address: other served /tablet/login and the main backend did not.
            // served compares the part of a request line between the first space and any '?'.
            login.logIn(otherOwner.phone, otherOwner.password)
            assertEquals(MainActivity::class.java.name, awaitStarted().component?.className)
            assertTrue(served("/tablet/login", other))
            assertFalse(served("/tablet/login"))
        } finally {
            other.shutdown()
        }
    }

    // ---- 3. account login

    @Test
    fun accountLoginStoresTheSessionOpensTheMainScreenAndKeepsTheName() {
        val login = login()
        // Sending the form with the agreement unticked must not reach the server. settle lets any
        // pending work run before the absence is checked.
        login.logIn(seeded.phone, seeded.password, tick = false)
        settle()
        assertFalse(served("/tablet/login"))

        // The phone and password are still typed from before, so ticking and pressing login again
        // sends the same form.
        login.click(R.id.check)
        login.click(R.id.login)
        follow(awaitStarted(), MainActivity::class.java)
        assertTrue(login.isFinishing)
        // The token the app stored must map, in the backend's token table, to the seeded user's
        // id.
        assertEquals(seeded.userId, tokenUser())
        assertTrue(prefs().getBoolean("islogin", false))
        assertEquals("演示用户", prefs().getString("username", null))
        assertEquals(seeded.phone, prefs().getString("login_name", null))

        // A new login screen prefills the phone from the saved login_name.
        assertEquals(seeded.phone, login().text(R.id.phone))
    }

    @Test
    fun accountLoginRefusesEmptyFieldsAndAWrongPassword() {
        val login = login()
        // With an empty phone the phone toast comes first, even though the password is valid.
        login.logIn("", seeded.password)
        assertEquals("请输入您的手机号！", toast())
        login.type(R.id.phone, seeded.phone)
        // A password of spaces only is refused as if empty, so the field is checked after
        // trimming.
        login.type(R.id.password, "  ")
        login.click(R.id.login)
        assertEquals("请您输入密码！", toast())
        settle()
        assertFalse(served("/tablet/login"))

        // The backend's tablet/login route sends exactly this message when the stored password
        // differs. The checks below show that the app stays on the login screen and does not mark
        // itself logged in.
        login.type(R.id.password, "654321")
        login.click(R.id.login)
        awaitToast("用户名或密码错误")
        assertNull(nextStarted())
        assertFalse(login.isFinishing)
        assertFalse(prefs().getBoolean("islogin", false))
    }

    // ---- 4. SMS login, registration, passwords, logout

    @Test
    fun smsLoginSendsACodeAndLogsInWithIt() {
        val login = login()
        login.click(R.id.phone_number_login)
        val sms = follow(awaitStarted(), PhoneNumberLoginActivity::class.java).get()
        // "1380000000" has only ten digits. The app refuses it locally, since no send-code request
        // reaches the server.
        sms.type(R.id.phone, "1380000000")
        sms.click(R.id.btn_verification)
        assertEquals("请输入正确的手机号", toast())
        settle()
        assertFalse(served("/api/auth/sendVerifyCode"))

        sms.type(R.id.phone, seeded.phone)
        sms.click(R.id.btn_verification)
        awaitToast("验证码已发送")
        val code = code(seeded.phone)
        sms.click(R.id.login)
        assertEquals("验证码不能为空哦！", toast())
        // This picks a six-digit value that always differs from the real code: 000001 when the
        // code is 000000, and 000000 otherwise.
        sms.type(R.id.verification, if (code == "000000") "000001" else "000000")
        sms.click(R.id.login)
        awaitToast("验证码错误")
        // After the wrong code the app holds no token that maps to a user.
        assertNull(tokenUser())

        sms.type(R.id.verification, code)
        sms.click(R.id.login)
        follow(awaitStarted(), MainActivity::class.java)
        assertEquals(seeded.userId, tokenUser())
        assertTrue(prefs().getBoolean("islogin", false))
    }

    @Test
    fun registrationMakesAnAccountThatCanLogIn() {
        // This number is not among the seeded users; otherwise registration would fail as already
        // registered.
        val phone = "13700000001"
        login().click(R.id.register)
        val reg = follow(awaitStarted(), RegistrationActivity::class.java).get()
        reg.type(R.id.phone, phone)
        reg.click(R.id.btn_verification)
        awaitToast("验证码已发送")
        reg.type(R.id.password, "abc123")
        reg.type(R.id.password_to, "abc123")
        reg.type(R.id.verification, code(phone))
        reg.click(R.id.check)
        reg.click(R.id.register1)
        awaitToast("注册成功")
        assertEquals(LoginActivity::class.java.name, awaitStarted().component?.className)
        assertTrue(reg.isFinishing)
        // The backend stored the typed password as is, so the new account can log in with it
        // below.
        assertEquals("abc123", password(phone))

        login().logIn(phone, "abc123")
        idleUntil { tokenUser() != null }
    }

    @Test
    fun registrationRefusesAMalformedNumberDifferentPasswordsAndABadCode() {
        val phone = "13700000001"
        val reg = launch(RegistrationActivity::class.java).get()
        // A number starting with 2 is refused locally, like a number of the wrong length.
        reg.type(R.id.phone, "2370000000")
        reg.click(R.id.btn_verification)
        assertEquals("请输入正确的手机号", toast())
        reg.type(R.id.phone, phone)
        reg.click(R.id.btn_verification)
        awaitToast("验证码已发送")
        val code = code(phone)
        reg.type(R.id.password, "abc123")
        reg.type(R.id.password_to, "abc124")
        reg.type(R.id.verification, code)
        // The agreement box is not ticked yet, so this press sends nothing. The next press, with
        // the box ticked, reaches the local password comparison.
        reg.click(R.id.register1)
        settle()
        assertFalse(served("/api/auth/register"))
        reg.click(R.id.check)
        reg.click(R.id.register1)
        assertEquals("两次的密码不一样哦！", toast())

        reg.type(R.id.password_to, "abc123")
        reg.type(R.id.verification, if (code == "000000") "000001" else "000000")
        reg.click(R.id.register1)
        awaitToast("验证码错误")
        assertFalse(reg.isFinishing)
        // The wrong code leaves no user with this phone, so password gives null.
        assertNull(password(phone))
    }

    @Test
    fun forgottenPasswordIsResetWithTheSmsCode() {
        login().click(R.id.forget_password_1)
        val forget = follow(awaitStarted(), ForgetPasswordActivity::class.java).get()
        assertEquals("忘记密码", forget.text(R.id.toolbar_title))
        // Twelve digits, one too many, is refused locally.
        forget.type(R.id.phone, "138000000001")
        forget.click(R.id.btn_verification)
        assertEquals("请输入正确的手机号", toast())

        forget.type(R.id.phone, seeded.phone)
        forget.click(R.id.btn_verification)
        awaitToast("验证码已发送")
        // the code goes by SMS only: the user types it in
        val code = code(seeded.phone)
        // The verification field stays empty after sending, so the app does not fill the code in
        // by itself.
        assertEquals("", forget.text(R.id.verification))
        forget.type(R.id.verification, code)
        forget.type(R.id.new_password, "654321")
        forget.type(R.id.confirm_new_password, "654322")
        forget.click(R.id.confirm)
        assertEquals("两次的新密码不一样哦！", toast())

        forget.type(R.id.confirm_new_password, "654321")
        // The passwords now match but the code is wrong. The test waits until the request reaches
        // the backend, then checks that the stored password is unchanged and the screen stays
        // open.
        forget.type(R.id.verification, if (code == "000000") "000001" else "000000")
        forget.click(R.id.confirm)
        idleUntil { served("/api/auth/forgetPassModify") }
        quiet()
        assertFalse(forget.isFinishing)
        assertEquals(seeded.password, password(seeded.phone))

        // The same code is used again after the failed try: a wrong attempt does not remove the
        // stored code.
        forget.type(R.id.verification, code)
        forget.click(R.id.confirm)
        assertEquals(LoginActivity::class.java.name, awaitStarted().component?.className)
        assertTrue(forget.isFinishing)
        assertEquals("654321", password(seeded.phone))
    }

    @Test
    fun changePasswordFromTheMyTabLogsOut() {
        val main = myTab()
        main.click(R.id.change_password)
        val change = follow(awaitStarted(), ChangePasswordActivity::class.java).get()
        // A wrong current password is paired first with mismatched new passwords, which the app
        // refuses locally. Once they match, the backend refuses the old password.
        change.type(R.id.current_password, "000000")
        change.type(R.id.new_password, "654321")
        change.type(R.id.new_password_to, "654322")
        change.click(R.id.save)
        assertEquals("两次的新密码不一样哦！", toast())
        change.type(R.id.new_password_to, "654321")
        change.click(R.id.save)
        awaitToast("原密码错误")
        assertEquals(seeded.password, password(seeded.phone))

        change.type(R.id.current_password, seeded.password)
        change.click(R.id.save)
        assertEquals(LoginActivity::class.java.name, awaitStarted().component?.className)
        assertTrue(change.isFinishing)
        // The default of true makes the test fail when the key is absent, so islogin must really
        // be written as false.
        assertFalse(prefs().getBoolean("islogin", true))
        assertEquals("654321", password(seeded.phone))
        // Null here means either the app dropped its stored token or the backend removed every
        // token of the user on a password change; the backend's modifyPassword route does the
        // second.
        assertNull(tokenUser())
    }

    @Test
    fun logoutFromTheMyTabAsksThenReturnsToLogin() {
        val main = myTab()
        main.click(R.id.log_out)
        val popup = shadowOf(app).latestPopupWindow
        assertEquals("确定退出登录吗？", popup.contentView.findViewById<TextView>(R.id.tips).text.toString())
        popup.contentView.findViewById<View>(R.id.cancel_rb).performClick()
        // Cancelling hides the confirmation popup and leaves the main screen open. Only save_rb,
        // below, logs out.
        assertFalse(popup.isShowing)
        assertFalse(main.isFinishing)

        main.click(R.id.log_out)
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.save_rb).performClick()
        follow(awaitStarted(), LoginActivity::class.java)
        assertTrue(main.isFinishing)
        // As in the password test, a default of true requires islogin to be written as false.
        assertFalse(prefs().getBoolean("islogin", true))
    }
}
