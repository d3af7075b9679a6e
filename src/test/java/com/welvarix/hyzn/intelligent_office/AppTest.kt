/*
 * Each test starts from a fresh EventBus, a newly started and seeded backend and a bound
 * WebSocketService, and @After tears the service and the backend down. Subclasses drive screens
 * with launch, follow and the click and type helpers. idleUntil, quiet and settle all pump the
 * Robolectric main looper while replies arrive on OkHttp's threads, and state reads the backend's
 * state under its lock.
 */
package com.welvarix.hyzn.intelligent_office

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import backend.Backend
import backend.Seeded
import backend.State
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.cengtry_ipad.http.okhttp.OkHttpManage
import com.welvarix.hyzn.intelligent_office.init.App
import com.welvarix.hyzn.intelligent_office.socket.config.WebSocketSetting
import com.welvarix.hyzn.intelligent_office.socket.service.WebSocketService
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import okhttp3.OkHttpClient
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast

/**
 * The app as its host runs it: App from the manifest, the backend stand-in on a loopback port that
 * the IP setting points at, and WebSocketService created and bound as the system would.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    /**
     * Set anew in startHost for every test; seeded is what its seed call returned, the ids and the
     * token that the tests log in with.
     */
    lateinit var backend: Backend
    lateinit var seeded: Seeded
    lateinit var app: App
    private var service: ServiceController<WebSocketService>? = null

    /**
     * The order matters: the backend must be started before its port is saved, and the saved
     * address must exist before the WebSocket URL is set from it. EventBus is reset first by
     * clearing its static defaultInstance field through reflection.
     */
    @Before
    fun startHost() {
        // each test is a new start of the app: no subscriber of an earlier test's screens stays
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        app = App.instance!!
        backend = Backend().start()
        seeded = backend.seed()
        // commit is synchronous, so HttpUrl.getUrl on the next line already reads this ip and
        // port.
        prefs().edit().putString("ip", "127.0.0.1").putString("port", backend.port.toString()).commit()
        // App.onCreate read the address before the setting existed; the address it would read now
        WebSocketSetting.setConnectUrl(HttpUrl.getUrl(app))
        service = Robolectric.buildService(WebSocketService::class.java).create()
        // From now on, a bindService to this component is handed the binder returned by the
        // created service's onBind.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, WebSocketService::class.java), service!!.get().onBind(null))
    }

    @After
    fun stopHost() {
        service?.destroy()
        backend.shutdown()
    }

    fun prefs() = app.getSharedPreferences("login_info", Context.MODE_PRIVATE)

    /** what the login screen stores after the seeded owner logs in */
    fun loggedIn() {
        // Stored with commit, so a screen launched right after reads the token, the login flag and
        // the seeded house.
        prefs().edit().putString("token", seeded.token).putBoolean("islogin", true)
            .putString("piid", seeded.houseId).putString("piidname", "演示办公室").commit()
    }

    /** runs the main looper until [condition] holds (requests answer on OkHttp's threads) */
    fun idleUntil(seconds: Int = 10, condition: () -> Boolean) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000L
        while (!condition() && System.nanoTime() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // One more idle runs the work posted by the last check; then the condition is asserted,
        // and the failure message states the seconds waited.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue("condition not reached in ${seconds}s", condition())
    }

    /** runs the main looper until every request of the app's shared client is answered and drawn */
    fun quiet() {
        // The shared OkHttpClient is read from OkHttpManage's private field through reflection, so
        // that its dispatcher's running and queued calls can be counted.
        val client = OkHttpManage::class.java.getDeclaredField("okHttpClient").apply { isAccessible = true }
        val dispatcher = (client.get(OkHttpManage.getInstance()) as OkHttpClient).dispatcher
        fun pending() = dispatcher.runningCallsCount() + dispatcher.queuedCallsCount()
        // a finished call has posted its reply already; drawing it may start another request
        idleUntil { val done = pending() == 0; shadowOf(Looper.getMainLooper()).idle(); done && pending() == 0 }
    }

    /** the stand-in has read the main screen's empty text (sent on stop), so a push comes after it */
    fun awaitEmptyText() =
        idleUntil { synchronized(backend.state) { backend.state.requests.lastOrNull { it.startsWith("WS ") } } == "WS ${HttpUrl.URL_ID} " }

    /** lets pending requests answer when nothing visible is awaited */
    fun settle(millis: Long = 600) {
        val end = System.nanoTime() + millis * 1_000_000
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * setup takes the activity through create, start, post-create, resume and visible, so it is on
     * screen when returned.
     */
    fun <T : Activity> launch(cls: Class<T>, intent: Intent? = null): ActivityController<T> =
        Robolectric.buildActivity(cls, intent ?: Intent(app, cls)).setup()

    /** launches the main screen and waits until its tabs are in place */
    fun startMain(): ActivityController<MainActivity> {
        val controller = launch(MainActivity::class.java)
        // Done when the view_pager has an adapter; fails after 10 seconds.
        idleUntil { controller.get().findViewById<ViewPager>(R.id.view_pager).adapter != null }
        return controller
    }

    /** the next activity the app asked the system to start (permission requests skipped), or null */
    fun nextStarted(): Intent? {
        while (true) {
            // Intents without a component, such as permission requests, are dropped; null once the
            // recorded queue is empty.
            val intent = shadowOf(app).nextStartedActivity ?: return null
            if (intent.component != null) return intent
        }
    }

    /** waits until the app starts an activity and returns its intent */
    fun awaitStarted(seconds: Int = 10): Intent {
        var next: Intent? = null
        // next keeps the first intent found, so later idles cannot take another start off the
        // queue and overwrite it.
        idleUntil(seconds) { next = next ?: nextStarted(); next != null }
        return next!!
    }

    /** the activity that [intent] names, started as the system would */
    fun <T : Activity> follow(intent: Intent, cls: Class<T>): ActivityController<T> {
        assertTrue("expected ${cls.simpleName}, got ${intent.component}", intent.component?.className == cls.name)
        return Robolectric.buildActivity(cls, intent).setup()
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    fun awaitToast(text: String) = idleUntil { toast() == text }

    /** reads or changes the stand-in's state under its lock */
    fun <T> state(read: State.() -> T): T = synchronized(backend.state) { backend.state.read() }

    fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

    fun Activity.click(id: Int) { assertTrue(findViewById<View>(id).performClick()) }

    fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    /** the page view of the main screen's fragment of that class */
    inline fun <reified T> MainActivity.page(): View = supportFragmentManager.fragments.first { it is T }.requireView()

    /** every text the window shows, in layout order */
    fun texts(root: View): List<String> {
        // Walks depth-first from root, a parent before its children; an invisible or gone view
        // hides its whole subtree, and blank texts are skipped.
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }
}
