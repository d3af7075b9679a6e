/*
 * Drives the Home tab of the main screen under Robolectric against an in-process backend whose
 * state the tests seed, lock on and later inspect. Each test starts with home(), which logs in,
 * launches MainActivity and idles until the HomeFragment's recommended-mode list has rows, so
 * every view read afterwards has been bound. The extension helpers read plain labels, the text a
 * TextSwitcher is currently showing, and whether an ImageView holds a given drawable. The tests
 * then click views and check the started intents, toasts, preferences and the values and commands
 * recorded in the backend state.
 */
package com.welvarix.hyzn.intelligent_office.jobs

import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextSwitcher
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import backend.Catalog
import backend.Project
import backend.Room
import com.welvarix.hyzn.intelligent_office.AppTest
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.activity.AddEquipment2Activity
import com.welvarix.hyzn.intelligent_office.view.activity.DetectorActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.CurtainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.DoorActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.FloorHeatingActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.KonTiaoActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.LampActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.ViewingScreenActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.XinFenActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.YinXiangActivity
import com.welvarix.hyzn.intelligent_office.view.fragment.HomeFragment
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** The Home tab */
class HomeTabTest : AppTest() {

    /** the main screen after a login, with its Home tab loaded down to the recommended modes */
    private fun home(): Pair<MainActivity, View> {
        loggedIn()
        val main = launch(MainActivity::class.java).get()
        var page: View? = null
        // The fragment's view is looked up until found and then kept. Until it exists, the elvis
        // yields 0, so 0 > 0 is false and idling goes on; the loop ends only once recyclerView3
        // has at least one child.
        idleUntil {
            page = page ?: main.supportFragmentManager.fragments.firstOrNull { it is HomeFragment }?.view
            page?.findViewById<RecyclerView>(R.id.recyclerView3)?.childCount ?: 0 > 0
        }
        // page cannot be null here, because the loop could not end while it was.
        return main to page!!
    }

    private fun View.list(id: Int): RecyclerView = findViewById(id)

    /**
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, so the !!
     * fails the test for a row that is off screen.
     */
    private fun RecyclerView.item(i: Int): View = findViewHolderForAdapterPosition(i)!!.itemView

    private fun View.label(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * A TextSwitcher flips between two child TextViews, and currentView is the one on display.
     * This reads what the user sees, not the text animating in.
     */
    private fun View.shown(id: Int) = (findViewById<TextSwitcher>(id).currentView as TextView).text.toString()

    /**
     * Drawables loaded from the same resource share a ConstantState, so equal states mean the
     * image was set from res. A missing drawable gives false.
     */
    private fun ImageView.shows(res: Int) = drawable?.constantState == ContextCompat.getDrawable(app, res)!!.constantState

    @Test
    fun homeShowsTheHouseItsDetectorValuesInTurnAndSwitchesHouse() {
        // Seeds under the state's lock, which the app's requests also use. It adds a second room
        // holding a detector with a TMP value of 22, plus a second house for the same user, and
        // returns that house for the switch below.
        val other = synchronized(backend.state) {
            val s = backend.state
            val room = Room(s.newId("room"), seeded.houseId, "办公区").also { s.rooms += it }
            s.newEquipment(seeded.houseId, room.id, "环境探测器", 111).values["TMP"] = "22"
            Project(s.newId("house"), "二号楼", seeded.userId).also { s.houses += it }
        }
        val (main, page) = home()
        assertEquals("演示办公室", page.label(R.id.project))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.ll3).visibility)
        // On load, the five switchers show the first room's name and its four readings, with units
        // appended.
        assertEquals(listOf("会议室", "25℃", "45%rh", "600ppm", "300lux"),
            listOf(R.id.name1, R.id.name2, R.id.name3, R.id.name4, R.id.name5).map { page.shown(it) })
        // After three seconds of main-looper time, the switchers have moved on to the room seeded
        // above, and its 22 is shown as 22℃.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals("办公区", page.shown(R.id.name1))
        assertEquals("22℃", page.shown(R.id.name2))

        page.findViewById<View>(R.id.project).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        val houses = popup.contentView.findViewById<RecyclerView>(R.id.rv_menu_list)
        assertEquals(listOf("演示办公室", "二号楼"), texts(houses))
        // Choosing the second house stores its id under piid in the preferences and finishes the
        // main screen. The restarted main screen's Home tab must then show that house's name.
        houses.item(1).performClick()
        assertFalse(popup.isShowing)
        assertEquals(other.id, prefs().getString("piid", null))
        assertTrue(main.isFinishing)
        val next = follow(awaitStarted(), MainActivity::class.java).get()
        idleUntil { next.supportFragmentManager.fragments.firstOrNull { it is HomeFragment }?.view?.label(R.id.project) == "二号楼" }
    }

    @Test
    fun typeEntriesTheDetectorLineAndAddOpenTheirScreens() {
        val (_, page) = home()
        // A linked map keeps insertion order, so its keys are the expected order of the type grid.
        val screens = linkedMapOf("智能灯" to LampActivity::class.java, "窗帘" to CurtainActivity::class.java,
            "空调" to KonTiaoActivity::class.java, "新风" to XinFenActivity::class.java,
            "地暖" to FloorHeatingActivity::class.java, "门禁" to DoorActivity::class.java,
            "显示屏" to ViewingScreenActivity::class.java, "音响" to YinXiangActivity::class.java)
        val grid = page.list(R.id.recyclerView)
        assertEquals(screens.keys.toList(), texts(grid))
        // Each entry must start the screen mapped to its label. It must pass the label as type,
        // plus an id that Catalog resolves back to a type of the same name.
        for (i in 0 until grid.adapter!!.itemCount) {
            val name = grid.item(i).label(R.id.textView)
            grid.item(i).performClick()
            val intent = nextStarted()!!
            assertEquals(screens[name]!!.name, intent.component!!.className)
            assertEquals(name, intent.getStringExtra("type"))
            assertEquals(name, Catalog.type(intent.getStringExtra("id"))!!.name)
        }
        // The detector line opens DetectorActivity, and the add button, which must be visible,
        // opens AddEquipment2Activity.
        page.findViewById<View>(R.id.ll3).performClick()
        assertEquals(DetectorActivity::class.java.name, nextStarted()!!.component!!.className)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.add).visibility)
        page.findViewById<View>(R.id.add).performClick()
        assertEquals(AddEquipment2Activity::class.java.name, nextStarted()!!.component!!.className)
    }

    @Test
    fun aCommonDeviceSwitchesOnWithOneTap() {
        // getValue fails the test at once if the seeded map has no entry for this key.
        val lampId = seeded.equipment.getValue(105)
        val (_, page) = home()
        val common = page.list(R.id.recyclerView2)
        assertEquals("会议室吊灯", common.item(0).label(R.id.appCompatTextView3))
        // One tap sends a value of 1 for the device. The state must hold value 1, and the last
        // command must be the id followed by the JSON body.
        common.item(0).performClick()
        awaitToast("操作成功")
        synchronized(backend.state) {
            assertEquals("1", backend.state.eq(lampId)!!.values["value"])
            assertEquals("$lampId {\"value\":1}", backend.state.commands.last())
        }
        // The icon is only checked once a pushed message naming the lamp and containing "two" has
        // been recorded, so the list has had an update to redraw from.
        idleUntil { synchronized(backend.state) { backend.state.pushed.any { lampId in it && "\"two\"" in it } } }
        assertTrue(common.item(0).findViewById<ImageView>(R.id.appCompatImageView3).shows(R.mipmap.img_yes))
    }

    @Test
    fun aRecommendedModeRunsWithOneTap() {
        val (_, page) = home()
        val modes = page.list(R.id.recyclerView3)
        assertEquals("会议模式", modes.item(0).label(R.id.item_scenario_name))
        assertEquals("执行", modes.item(0).label(R.id.item_scenario_state))
        // Running the first mode marks it in use and applies its actions, value 1 on one device
        // and acTemp 24 on another. Its label then changes from 执行 to 使用中, while the second mode
        // still reads 执行.
        modes.item(0).performClick()
        awaitToast("执行成功")
        synchronized(backend.state) {
            val s = backend.state
            assertEquals(1, s.mode(seeded.meetingModeId)!!.isUse)
            assertEquals("1", s.eq(seeded.equipment.getValue(105))!!.values["value"])
            assertEquals("24", s.eq(seeded.equipment.getValue(103))!!.values["acTemp"])
        }
        idleUntil { modes.item(0).label(R.id.item_scenario_state) == "使用中" }
        assertEquals("执行", modes.item(1).label(R.id.item_scenario_state))
    }
}
