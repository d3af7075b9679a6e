/*
 * Robolectric tests that drive MainActivity against an in-process backend whose state the app
 * reaches over HTTP and the WebSocket, so every read or change of backend.state is made inside
 * synchronized(backend.state). Each test seeds or alters that state, logs in and starts the main
 * screen. It then polls with idleUntil until the views or the backend's subscription map reach the
 * expected state. The helpers find a laid-out list row, compare an image by its drawable and check
 * a socket subscription. One helper forces a reconnect. Several tests step activity controllers by
 * hand so screens pause, start and stop in the same order Android uses.
 */
package com.welvarix.hyzn.intelligent_office.jobs

import android.content.Intent
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.AppVersion
import backend.Authorization
import backend.Devices
import backend.Project
import backend.runMode
import backend.setOnline
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.intelligent_office.AppTest
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.socket.service.WebSocketService
import com.welvarix.hyzn.intelligent_office.utils.DownLoadService
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.NewHouseActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.LampActivity
import com.welvarix.hyzn.intelligent_office.view.fragment.HomeFragment
import com.welvarix.hyzn.intelligent_office.view.fragment.SceneFragment
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** The main screen and the live state over the WebSocket */
class MainScreenTest : AppTest() {

    /**
     * Waits until the holder for position i exists, because a RecyclerView binds holders only
     * during a layout pass that may come on a later main-looper turn; the non-null assertion below
     * depends on this wait.
     */
    private fun RecyclerView.item(i: Int): View {
        idleUntil { findViewHolderForAdapterPosition(i) != null }
        return findViewHolderForAdapterPosition(i)!!.itemView
    }

    /**
     * Compares constant states rather than Drawable objects, since getDrawable returns a new
     * instance on every call while images from the same resource share one constant state; a view
     * with no drawable gives false.
     */
    private fun ImageView.shows(res: Int) = drawable?.constantState == ContextCompat.getDrawable(app, res)!!.constantState

    /**
     * True only when the hub has a client for HttpUrl.URL_ID and its subs map lists id under type;
     * a missing client, type or id gives false instead of throwing, so it can be polled before the
     * socket connects.
     */
    private fun subscribed(type: String, id: String) =
        synchronized(backend.state) { backend.state.hub.client(HttpUrl.URL_ID)?.subs?.get(type)?.contains(id) == true }

    /** the connection drops; the service connects again after its delay */
    private fun dropConnection() {
        // Closes the connections on the backend side, under the same lock the app's calls use.
        synchronized(backend.state) { backend.state.hub.closeAll() }
        // Each poll advances the main looper by three simulated seconds so the service's reconnect
        // delay can pass; the wait ends once a new client for HttpUrl.URL_ID is registered.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); backend.state.hub.client(HttpUrl.URL_ID) != null }
    }

    /**
     * Sends only the ACTION_DOWN half of the back key; the returned Boolean tells whether the
     * activity consumed it.
     */
    private fun back(activity: MainActivity) = activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))

    @Test
    fun mainScreenPicksTheSavedHouseShowsItsTabsAndTheBadgeAndBackTwiceLeaves() {
        // The block's value is its last expression, so second is the demo user's house "二号楼" with
        // isJK 0; the guest's house and its authorization for the demo phone are seeded only
        // beside it.
        val second = synchronized(backend.state) {
            val s = backend.state
            val guest = s.userByPhone(seeded.guestPhone)!!
            val guestHouse = Project(s.newId("house"), "访客办公室", guest.id).also { s.houses += it }
            s.authorizations += Authorization(s.newId("auth"), guestHouse.id, seeded.phone, "演示用户", guest.id)
            Project(s.newId("house"), "二号楼", seeded.userId).also { it.isJK = 0; s.houses += it }
        }
        loggedIn()
        // Saving the house id as "piid" before start makes the main screen open this house instead
        // of the seeded one.
        prefs().edit().putString("piid", second.id).commit()
        val main = startMain().get()
        idleUntil { main.findViewById<View>(R.id.message).visibility == View.VISIBLE }

        // The main screen writes the chosen house's name, isJK and projectRole back into the
        // preferences.
        assertEquals("二号楼", prefs().getString("piidname", null))
        assertEquals(0, prefs().getInt("isJK", -1))
        assertEquals(2, prefs().getInt("projectRole", -1))
        // With isJK 0 both the monitoring and appointment entries are hidden, so the pager holds
        // three pages and the My page sits at index 2.
        assertEquals(View.GONE, main.findViewById<View>(R.id.monitoring).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.appointment).visibility)
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(3, pager.adapter!!.count)
        main.click(R.id.my)
        assertEquals(2, pager.currentItem)
        idleUntil { main.page<HomeFragment>().findViewById<TextView>(R.id.project).text == "二号楼" }

        // The first back press is consumed and only shows the toast; the second one finishes the
        // activity.
        assertTrue(back(main))
        assertEquals("再按一次退出程序", toast())
        assertFalse(main.isFinishing)
        back(main)
        assertTrue(main.isFinishing)
    }

    @Test
    fun theSystemRecreatesTheMainScreenAndItsPagesComeBack() {
        loggedIn()
        val controller = startMain()
        // The existing comment's reason: pages the pager has created are saved with the activity,
        // so recreate must restore them.
        controller.get().click(R.id.my)   // every page is in place and saved with the screen
        // Lets outstanding requests finish before the recreate, so none land on the destroyed
        // instance.
        quiet()
        val main = controller.recreate().get()
        // After recreate the adapter is set again only once the new instance has loaded, so the
        // test waits for it before switching tabs.
        idleUntil { main.findViewById<ViewPager>(R.id.view_pager).adapter != null }
        main.click(R.id.home)
        val common = main.page<HomeFragment>().findViewById<RecyclerView>(R.id.recyclerView2)
        assertEquals("会议室吊灯", common.item(0).findViewById<TextView>(R.id.appCompatTextView3).text.toString())
    }

    @Test
    fun newerVersionOpensTheUpdatePopupWhoseButtonDownloadsAndInstallsTheApk() {
        synchronized(backend.state) { backend.state.latestVersion = AppVersion(2.0, "智慧办公", "修复若干问题", "/apk/app-2.0.apk") }
        loggedIn()
        launch(MainActivity::class.java)
        idleUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        val popup = shadowOf(app).latestPopupWindow
        assertEquals("修复若干问题", popup.contentView.findViewById<TextView>(R.id.content).text.toString())

        assertTrue(popup.contentView.findViewById<View>(R.id.updateButton).performClick())
        assertFalse(popup.isShowing)
        // The main screen also starts WebSocketService, so those intents are skipped until the
        // next started service, which must be the download.
        var start = shadowOf(app).nextStartedService
        while (start.component?.className == WebSocketService::class.java.name) start = shadowOf(app).nextStartedService
        assertEquals(DownLoadService::class.java.name, start.component!!.className)
        // The download URL is the backend base URL joined to the version's path.
        assertEquals("${backend.baseUrl}/apk/app-2.0.apk", start.getStringExtra("apkUrl"))

        // the system creates the service and hands it the intent
        Robolectric.buildService(DownLoadService::class.java, start).create().startCommand(0, 1)
        var install: Intent? = null
        // The elvis keeps the first activity started after the download; the wait ends only if
        // that one is the install view.
        idleUntil { install = install ?: shadowOf(app).nextStartedActivity; install?.action == Intent.ACTION_VIEW }
        assertEquals("application/vnd.android.package-archive", install!!.type)
        // The apk is handed over as a content URI under the app's FileProvider authority; its last
        // segment names the file in the external "cache" dir, whose bytes must equal what the
        // backend served.
        assertEquals("${app.packageName}.fileprovider", install!!.data!!.authority)
        val apk = File(app.getExternalFilesDir("cache"), install!!.data!!.lastPathSegment!!).readBytes()
        synchronized(backend.state) {
            assertTrue(backend.state.requests.contains("GET /apk/app-2.0.apk"))
            assertArrayEquals(backend.state.apkBytes, apk)
        }
    }

    @Test
    fun noHouseLeadsToTheNewHouseScreen() {
        // Removing the only seeded house leaves the user with none, so the main screen starts
        // NewHouseActivity with type 1 and finishes.
        synchronized(backend.state) { backend.state.removeProject(backend.state.house(seeded.houseId)!!) }
        loggedIn()
        val main = launch(MainActivity::class.java).get()
        val next = follow(awaitStarted(), NewHouseActivity::class.java)
        assertEquals(1, next.intent.getIntExtra("type", 0))
        assertTrue(main.isFinishing)
    }

    @Test
    fun expiredLoginLeadsBackToTheLoginScreen() {
        loggedIn()
        // The token is dropped after login, so the main screen's first authorised call fails and
        // it returns to LoginActivity.
        synchronized(backend.state) { backend.state.tokens.remove(seeded.token) }
        val main = launch(MainActivity::class.java).get()
        follow(awaitStarted(), LoginActivity::class.java)
        assertTrue(main.isFinishing)
    }

    @Test
    fun pushesFromTheBackendReachTheHomeTabTheSceneTabAndADeviceScreen() {
        val lampId = seeded.equipment.getValue(105)
        loggedIn()
        val controller = startMain()
        val main = controller.get()
        // the home tab subscribed its common equipment and modes, the scene tab its modes
        idleUntil { subscribed("two", lampId) && subscribed("seven", seeded.meetingModeId) && subscribed("fore", seeded.meetingModeId) }
        val home = main.page<HomeFragment>()
        val common = home.findViewById<RecyclerView>(R.id.recyclerView2)
        fun lampIcon() = common.item(0).findViewById<ImageView>(R.id.appCompatImageView3)
        assertEquals("会议室吊灯", common.item(0).findViewById<TextView>(R.id.appCompatTextView3).text.toString())
        // Before any mode runs, the lamp's icon is img_no.
        assertTrue(lampIcon().shows(R.mipmap.img_no))

        // an appointment runs the meeting mode on the backend: its devices and the mode report back
        synchronized(backend.state) { runMode(backend.state, backend.state.mode(seeded.meetingModeId)!!) }
        val modes = home.findViewById<RecyclerView>(R.id.recyclerView3)
        // Looks only at laid-out children and gives null when the row is absent, so the wait below
        // simply retries.
        fun modeState(name: String) = (0 until modes.childCount).map { modes.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.item_scenario_name).text == name }
            ?.findViewById<TextView>(R.id.item_scenario_state)?.text?.toString()
        idleUntil { modeState("会议模式") == "使用中" }
        assertTrue(lampIcon().shows(R.mipmap.img_yes))
        idleUntil { "使用中" in texts(main.page<SceneFragment>()) }

        // the lamp drops off the network
        synchronized(backend.state) { backend.state.setOnline(lampId, false) }
        idleUntil { lampIcon().shows(R.mipmap.img_eorr) }
        // Back online, so the later control calls on the lamp take effect.
        synchronized(backend.state) { backend.state.setOnline(lampId, true) }

        // the lamp screen, opened from the grid, subscribes its devices and shows their pushes
        home.findViewById<RecyclerView>(R.id.recyclerView).item(0).performClick()
        val open = awaitStarted()
        // Android's order: the main screen pauses, the lamp screen subscribes, then the main screen stops
        // and sends an empty text, which carries no subscription
        controller.pause()
        val lamp = follow(open, LampActivity::class.java).get()
        idleUntil { subscribed("six", lampId) }
        controller.stop()
        // The stopped main screen's empty text must arrive before the push below, so it cannot
        // replace the lamp screen's subscription.
        awaitEmptyText()
        // The lamp is shown as on because the meeting mode turned it on earlier.
        assertEquals("开", lamp.text(R.id.type))
        synchronized(backend.state) { Devices.control(backend.state, backend.state.eq(lampId)!!, """{"value":0}""") }
        idleUntil { lamp.text(R.id.type) == "关" }

        // after a reconnect the lamp screen subscribes again (PrintMsgEvent 15)
        dropConnection()
        idleUntil { subscribed("six", lampId) }
        synchronized(backend.state) { Devices.control(backend.state, backend.state.eq(lampId)!!, """{"value":1}""") }
        idleUntil { lamp.text(R.id.type) == "开" }
    }

    @Test
    fun afterAHouseSwitchTheNewMainScreenHearsPushesAndSubscribesAgain() {
        val lampId = seeded.equipment.getValue(105)
        loggedIn()
        val old = startMain()
        quiet()   // the house list the picker shows
        old.get().page<HomeFragment>().findViewById<View>(R.id.project).performClick()
        // Runs the click's work so the house picker popup is showing before its first row is
        // tapped.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.rv_menu_list).item(0).performClick()
        // Android's order: the old main screen pauses, the new one starts and binds, then the old one goes
        old.pause()
        val main = follow(awaitStarted(), MainActivity::class.java).get()
        quiet()
        // The old screen is stopped and destroyed only after the new one has bound; the push below
        // proves the new screen still receives updates after that.
        old.stop().destroy()
        synchronized(backend.state) { Devices.control(backend.state, backend.state.eq(lampId)!!, """{"value":1}""") }
        val common = main.page<HomeFragment>().findViewById<RecyclerView>(R.id.recyclerView2)
        idleUntil { common.item(0).findViewById<ImageView>(R.id.appCompatImageView3).shows(R.mipmap.img_yes) }
        // The new screen must also subscribe its common equipment again after a reconnect.
        dropConnection()
        idleUntil { subscribed("two", lampId) }
    }

    @Test
    fun afterAReconnectTheHomeTabSubscribesAgain() {
        val lampId = seeded.equipment.getValue(105)
        loggedIn()
        val main = startMain().get()
        // Waits for the first subscription, so the drop below happens on an already subscribed
        // connection.
        idleUntil { subscribed("seven", seeded.meetingModeId) }
        dropConnection()
        // Both the equipment and the mode subscriptions must come back before the push is sent.
        idleUntil { subscribed("two", lampId) && subscribed("seven", seeded.meetingModeId) }
        synchronized(backend.state) { Devices.control(backend.state, backend.state.eq(lampId)!!, """{"value":1}""") }
        val common = main.page<HomeFragment>().findViewById<RecyclerView>(R.id.recyclerView2)
        idleUntil { common.item(0).findViewById<ImageView>(R.id.appCompatImageView3).shows(R.mipmap.img_yes) }
    }
}
