/*
 * Robolectric tests that drive the scene, mode and appointment screens end to end and check both
 * what the screens show and what the backend then holds. Each test seeds or edits backend data
 * through state { }, logs in, then launches an activity or follows the one the app started. It
 * waits on list texts, toasts and popups before asserting. The list helpers scroll a RecyclerView
 * position by position and force a layout, so rows that are off screen get bound and can be
 * searched by text. Later steps rely on backend data written by earlier steps, so the steps inside
 * each test must keep their order.
 */
package com.welvarix.hyzn.intelligent_office.jobs

import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import backend.Appointment
import backend.Catalog
import backend.AppointmentObj
import backend.Mode
import backend.ModeCommand
import backend.Scene
import backend.runMode
import com.welvarix.hyzn.intelligent_office.AppTest
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.activity.AddAppointmentActivity
import com.welvarix.hyzn.intelligent_office.view.activity.AppointmentTypeActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.NewModelActivity
import com.welvarix.hyzn.intelligent_office.view.activity.NewRoomActivity
import com.welvarix.hyzn.intelligent_office.view.activity.NewSceneActivity
import com.welvarix.hyzn.intelligent_office.view.activity.PrewiredOptionsActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.ChooseScenarioActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyModelActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MySceneActivity
import com.welvarix.hyzn.intelligent_office.view.adapter.CheckViewPagerAdapter
import com.welvarix.hyzn.intelligent_office.view.bean.SceneModeBean
import com.welvarix.hyzn.intelligent_office.view.fragment.AppointmentFragment
import com.welvarix.hyzn.intelligent_office.view.fragment.SceneFragment
import com.welvarix.hyzn.intelligent_office.view.fragment.WorkAppointmentFragment
import com.welvarix.hyzn.intelligent_office.widget.ModelPopwindow
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.LeftSlideView
import com.welvarix.hyzn.intelligent_office.widget.wheelview.WheelView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * The scene tab, new scene, my scenes, choose scenario, prewired options, modes and
 * appointments, each through its screens against the backend stand-in.
 */
class SceneModeAppointmentJobsTest : AppTest() {

    // ---- helpers

    /** the item view whose texts contain [text], scrolling the list to each item in turn; null if none */
    private fun RecyclerView.find(text: String): View? {
        // A row matches when any one of its texts contains text as a substring, so "晨会" also
        // matches a row showing "晨会准备"; the first matching position wins.
        fun match(v: View?) = v?.takeIf { row -> texts(row).any { it.contains(text) } }
        // A list with no adapter or no items gives null at once, without scrolling.
        for (i in 0 until (adapter?.itemCount ?: 0)) {
            // Only unbound positions are scrolled to, and only once the list has a measured width;
            // a list that has not been laid out is searched among its bound rows only.
            if (findViewHolderForAdapterPosition(i) == null && width > 0) {
                // scrollToPosition only requests a layout, so the list is measured and laid out at
                // its current size right away; this binds the holder for position i before it is
                // looked up on the next line.
                scrollToPosition(i)
                measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
                layout(left, top, right, bottom)
            }
            // Returns on the first hit, so positions after a match are never scrolled to.
            match(findViewHolderForAdapterPosition(i)?.itemView)?.let { return it }
        }
        return null
    }

    /** waits for the item view showing [text] */
    private fun RecyclerView.row(text: String): View {
        var found: View? = null
        // The predicate keeps each search result in found as a side effect, so the row from the
        // successful check is the one returned.
        idleUntil { found = find(text); found != null }
        return found!!
    }

    /**
     * A single pass with no waiting, so it suits idleUntil predicates and checks that a row is
     * gone.
     */
    private fun RecyclerView.shows(text: String) = find(text) != null

    /**
     * Typed lookups, so callers can write rv(id) on both a view and an activity.
     */
    private fun View.rv(id: Int): RecyclerView = findViewById(id)

    private fun Activity.rv(id: Int): RecyclerView = findViewById(id)

    /** the content of the popup window shown last (and still showing) */
    private fun popup(): View {
        // Takes the popup most recently shown in the application from its Robolectric shadow; the
        // caller must already have opened it.
        val window = shadowOf(app).latestPopupWindow
        // Fails if no popup was ever shown or if the latest one has been dismissed, so a stale
        // popup is never used.
        assertTrue(window != null && window.isShowing)
        return window.contentView
    }

    /** the main screen after login, with its tabs in place */
    private fun main(): ActivityController<MainActivity> {
        loggedIn()
        return startMain()
    }

    /** an appointment page opened directly inside the main screen (its tab is switched off) */
    private fun <F : Fragment> MainActivity.open(fragment: F): F {
        // commitNow adds the page synchronously on top of android.R.id.content, so requireView()
        // works as soon as this returns.
        supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /** follow an activity the app started for a result, then hand its result back */
    private fun returnResult(from: Activity, started: Intent, child: Activity) {
        // Reads the result code and data that the child activity set before it finished.
        val result = shadowOf(child)
        // The child must have finished, so its result is final before it is handed back.
        assertTrue(child.isFinishing)
        // Passing the original started intent lets Robolectric match it to its request code, so
        // from receives onActivityResult as it would on a device.
        shadowOf(from).receiveResult(started, result.resultCode, result.resultIntent)
    }

    /** a finger's tap on the window at the middle of [view] */
    private fun tap(activity: Activity, view: View) {
        // Window coordinates plus half the size give the centre; a view at (40, 200) of size 100
        // by 50 is tapped at (90, 225).
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val x = at[0] + view.width / 2f
        val y = at[1] + view.height / 2f
        val t = SystemClock.uptimeMillis()
        // DOWN then UP at the same point, sent through the decor view, so whatever view is on top
        // at that point gets the touch, not necessarily the given view.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            activity.window.decorView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
        }
        // Runs the main looper so the click posted by the touch handling has run before the caller
        // checks.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * A leftward drag on the row's slide view, fed straight to it rather than through the window.
     */
    private fun swipeOpen(slide: LeftSlideView) {
        val t = SystemClock.uptimeMillis()
        val y = slide.height / 2f
        fun ev(action: Int, x: Float) = MotionEvent.obtain(t, SystemClock.uptimeMillis(), action, x, y, 0)
        // Starts 10px inside the right edge and moves 60px left on each of ten steps, then lifts
        // 600px left of the start; with a width of 1080 that is down at 1070, moves to 1010 … 470,
        // up at 470.
        slide.dispatchTouchEvent(ev(MotionEvent.ACTION_DOWN, slide.width - 10f))
        for (step in 1..10) slide.dispatchTouchEvent(ev(MotionEvent.ACTION_MOVE, slide.width - 10f - step * 60f))
        slide.dispatchTouchEvent(ev(MotionEvent.ACTION_UP, slide.width - 610f))
    }

    // ---- 1. scene tab

    @Test
    fun sceneTabListsModesPerRoomRunsOneAndShowsThePushedUseState() {
        state { modes += Mode(newId("mode"), seeded.houseId, "", "全局灯光", "") }
        val main = main().get()
        main.click(R.id.scene)
        val pager = main.findViewById<ViewPager>(R.id.view_pager)
        // Tapping the scene tab moves the pager to index 1, the page checked below.
        assertEquals(1, pager.currentItem)
        // The fragment is taken from the pager's own adapter, so the views searched are those of
        // the page on screen.
        val page = (pager.adapter as CheckViewPagerAdapter).getItem(1) as SceneFragment
        val rooms = page.requireView().rv(R.id.recyclerView2)
        val modes = page.requireView().rv(R.id.recyclerView3)
        // The list starts with the room-less mode next to the seeded room's two modes.
        idleUntil { modes.shows("会议模式") && modes.shows("离开模式") && modes.shows("全局灯光") }
        quiet()   // the tab loads twice (resumed and shown); the second list must not come after a room's

        // Choosing the room filters the modes: the room-less one goes, and the room's own two
        // stay.
        rooms.row("会议室").performClick()
        idleUntil { !modes.shows("全局灯光") }
        assertTrue(modes.shows("会议模式") && modes.shows("离开模式"))

        // the page subscribed to the modes' state over the WebSocket
        idleUntil { state { hub.clients.any { it.subs["fore"]?.contains(seeded.leaveModeId) == true } } }
        // Running the leave mode marks it in use on the backend and issues commands that start
        // with the id of equipment 105.
        modes.row("离开模式").performClick()
        awaitToast("执行成功")
        assertEquals(1, state { mode(seeded.leaveModeId)!!.isUse })
        assertTrue(state { commands.any { it.startsWith(seeded.equipment[105]!!) } })
        // The row's label changes only after the pushed state arrives, hence the wait.
        idleUntil { texts(modes.row("离开模式")).contains("使用中") }

        // another client runs the meeting mode: the push moves the in-use mark
        state { runMode(this, mode(seeded.meetingModeId)!!) }
        // The mode is run outside this screen, so only the push can move "使用中" from the leave row
        // to the meeting row; the leave row goes back to "执行".
        idleUntil { texts(modes.row("会议模式")).contains("使用中") && texts(modes.row("离开模式")).contains("执行") }
    }

    // ---- 2. new scene, my scenes, choose scenario, prewired options

    @Test
    fun newSceneForAPanelKeyThenItsModeIsBoundToTheKey() {
        loggedIn()
        // Equipment 112 is the panel whose key the new scene's mode is bound to at the end.
        val panel = seeded.equipment[112]!!
        // what the panel screen puts when "创建" is chosen for a scene key
        val scene = launch(NewSceneActivity::class.java, Intent(app, NewSceneActivity::class.java)
            .putExtra("type", "0").putExtra("type1", "2").putExtra("name", "按键2").putExtra("id", panel)).get()
        val list = scene.rv(R.id.recyclerView8)
        // The region starts at "全局" until one is picked.
        idleUntil { list.shows("吊灯") && scene.text(R.id.area_name) == "全局" }

        scene.click(R.id.area_name)
        val areas = popup().rv(R.id.rv_consultant_list)
        idleUntil { areas.shows("会议室") }
        areas.row("会议室").performClick()
        // Picking a room both dismisses the region popup and writes the room into area_name.
        idleUntil { !shadowOf(app).latestPopupWindow.isShowing && scene.text(R.id.area_name) == "会议室" }
        quiet()   // the room's equipment list, loaded again after the region list: a later load unticks the rows
        scene.type(R.id.scene_name, "晨会场景")
        list.row("吊灯").performClick()
        list.row("显示屏").performClick()
        // R.id.some counts the ticked rows, here the two just clicked.
        assertEquals("2", scene.text(R.id.some))
        scene.click(R.id.add)
        awaitToast("保存成功")
        // single() also asserts that saving made exactly one scene.
        val made = state { scenes.single() }
        assertEquals("晨会场景", made.name)
        assertEquals(seeded.roomId, made.regionId)
        // Compared as sets, so the order in which the rows were ticked does not matter.
        assertEquals(setOf(seeded.equipment[105], seeded.equipment[109]), made.equipmentIds.toSet())

        // the new scene's first mode, for the same key
        val model = follow(awaitStarted(), NewModelActivity::class.java).get()
        assertTrue(scene.isFinishing)
        // The key name passed in as "name" carries through to the mode's name.
        assertEquals("按键2", model.text(R.id.name))
        val devices = model.rv(R.id.recyclerView8)
        idleUntil { devices.shows("吊灯") && devices.shows("显示屏") }
        // R.id.all counts the devices of the new scene, here the two chosen for it.
        assertEquals("2", model.text(R.id.all))
        model.type(R.id.explain, "开灯和显示屏")
        // linearLayout10 selects every device at once, as the modes test below also checks.
        model.click(R.id.linearLayout10)
        model.click(R.id.add)
        awaitToast("设置成功")
        assertTrue(model.isFinishing)
        val mode = state { modes.single { it.regionalId == made.id } }
        assertEquals("按键2", mode.name)
        assertEquals(2, mode.commands.size)
        // The panel's channel "2" must now point at the new mode; single() also asserts that there
        // is only one such channel.
        assertEquals(mode.id, state { eq(panel)!!.channels.single { it.channel == "2" }.modeId })
    }

    @Test
    fun myScenesListsRoomsAddsRenamesAndDeletesOne() {
        loggedIn()
        // The controller is kept so that pause().resume() can make the screen reload its list.
        val controller = launch(MySceneActivity::class.java)
        val screen = controller.get()
        val list = screen.rv(R.id.recyclerView7)
        idleUntil { list.shows("全局") && list.shows("会议室") }

        screen.click(R.id.add)
        val room = follow(awaitStarted(), NewRoomActivity::class.java).get()
        room.type(R.id.room_name, "洽谈室")
        room.click(R.id.keep)
        idleUntil { room.isFinishing }
        // The list shows the new room only after the resume reload.
        controller.pause().resume()
        idleUntil { list.shows("洽谈室") }
        // The id is kept so the rename and the delete can be checked on the backend after the name
        // changes.
        val id = state { rooms.single { it.name == "洽谈室" }.id }

        // rename through the slide menu's edit
        list.row("洽谈室").findViewById<View>(R.id.item_my_scene_management_compile).performClick()
        // The row's edit button opens a popup holding an input and a save button.
        val edit = popup()
        edit.findViewById<EditText>(R.id.input).setText("贵宾室")
        edit.findViewById<View>(R.id.save_rb).performClick()
        idleUntil { list.shows("贵宾室") }
        assertEquals("贵宾室", state { room(id)!!.name })

        // swipe the row open and delete it
        val slide = list.row("贵宾室").findViewById<LeftSlideView>(R.id.item_my_scene_management_slide)
        // The delete button of the row is reached by sliding the row open first.
        swipeOpen(slide)
        // A positive scrollX shows the slide view actually moved open.
        assertTrue(slide.scrollX > 0)
        list.row("贵宾室").findViewById<View>(R.id.item_my_scene_management_delete).performClick()
        // Deleting asks for confirmation in a popup; save_rb confirms.
        popup().findViewById<View>(R.id.save_rb).performClick()
        awaitToast("删除成功")
        idleUntil { !list.shows("贵宾室") }
        assertNull(state { room(id) })
    }

    @Test
    fun chooseScenarioBindsAModeOfAChosenSceneToAPanelKey() {
        // Seeds a scene with one mode, which has one command for equipment 109, and a second scene
        // with no modes; the block returns the first scene's id.
        val sceneId = state {
            val sc = Scene(newId("scene"), seeded.houseId, seeded.roomId, "培训场景").also { scenes += it }
            modes += Mode(newId("mode"), seeded.houseId, sc.id, "培训模式", "投影").also {
                it.commands += ModeCommand(newId("cmd"), seeded.equipment[109]!!, 0, """{"value":1}""")
            }
            scenes += Scene(newId("scene"), seeded.houseId, seeded.roomId, "空场景")
            sc.id
        }
        loggedIn()
        val panel = seeded.equipment[112]!!
        // The extras name the panel and its channel "1", the key the chosen mode is bound to.
        val screen = launch(ChooseScenarioActivity::class.java, Intent(app, ChooseScenarioActivity::class.java)
            .putExtra("type", "0").putExtra("channel", "1").putExtra("name", "按键1").putExtra("id", panel)).get()
        quiet()
        // With nothing picked, saving reports the missing scene first.
        screen.click(R.id.save)
        assertEquals("场景选择不能为空！", toast())
        // The mode picker refuses to open before a scene is picked.
        screen.click(R.id.model_name)
        assertEquals("请先选择场景", toast())

        // a scene without modes: asked once more, then the user is told
        screen.click(R.id.scene_name)
        // The scene popup lists the seeded scenes; the empty one is picked.
        popup().rv(R.id.rv_consultant_list).row("空场景").performClick()
        screen.click(R.id.model_name)
        quiet()
        // Two queryModes requests, one on picking the scene and one on tapping the mode field,
        // come before the "没有数据！" toast.
        assertEquals(2, state { requests.count { it.contains("/sceneModeInfo/queryModes") } })
        assertEquals("没有数据！", toast())

        screen.click(R.id.scene_name)
        popup().rv(R.id.rv_consultant_list).row("培训场景").performClick()
        assertEquals("培训场景", screen.text(R.id.scene_name))
        // With a scene chosen, saving now reports the missing mode.
        screen.click(R.id.save)
        assertEquals("模式选择不能为空！", toast())

        screen.click(R.id.model_name)
        idleUntil { shadowOf(app).latestPopupWindow?.isShowing == true }
        val modes = popup().rv(R.id.rv_consultant_list)
        // The mode popup offers "添加模式" besides the scene's own modes.
        assertTrue(modes.shows("添加模式"))
        modes.row("培训模式").performClick()
        screen.click(R.id.save)
        awaitToast("设置成功")
        assertTrue(screen.isFinishing)
        // Channel "1" of the panel is followed to its mode, which must be the picked mode of the
        // picked scene.
        val bound = state { mode(eq(panel)!!.channels.single { it.channel == "1" }.modeId)!! }
        assertEquals(sceneId, bound.regionalId)
        assertEquals("培训模式", bound.name)
    }

    @Test
    fun prewiredOptionsListTheHousesEquipment() {
        loggedIn()
        // the appointment type screen as the new-appointment screen opens it
        val type = launch(AppointmentTypeActivity::class.java, Intent(app, AppointmentTypeActivity::class.java)
            .putExtra("appointmentType", 1).putExtra("id", "").putExtra("type1", 0)).get()
        // linearLayout3 opens the prewired options list.
        type.click(R.id.linearLayout3)
        val options = follow(awaitStarted(), PrewiredOptionsActivity::class.java).get()
        val list = options.rv(R.id.recyclerView9)
        // The expected rows are the house's equipment that Catalog counts as controllable, by
        // name.
        val names = state { equipment.filter { it.piid == seeded.houseId && Catalog.isControllable(it.typeRecognition) }.map { it.name } }
        // The row count must match exactly; only the first four names are then searched, to keep
        // the scrolling short.
        idleUntil { list.adapter!!.itemCount == names.size }
        names.take(4).forEach { assertTrue(it, list.shows(it)) }
    }

    // ---- 3. modes

    @Test
    fun modesOfARoomAreListedCreatedWithSelectAllEditedAndDeleted() {
        loggedIn()
        val rooms = launch(MySceneActivity::class.java).get()
        idleUntil { rooms.rv(R.id.recyclerView7).shows("会议室") }
        // The row's content area is clicked, not its edit or delete buttons, and opens that room's
        // modes.
        rooms.rv(R.id.recyclerView7).row("会议室").findViewById<View>(R.id.item_my_scene_management_content).performClick()
        val controller = follow(awaitStarted(), MyModelActivity::class.java)
        val screen = controller.get()
        // The mode screen's title is the room's name.
        assertEquals("会议室", screen.text(R.id.toolbar_title))
        val list = screen.rv(R.id.recyclerView7)
        idleUntil { list.shows("会议模式") && list.shows("离开模式") }

        // create: the name is checked first, then every device is selected at once
        screen.click(R.id.add)
        val create = follow(awaitStarted(), NewModelActivity::class.java).get()
        val devices = create.rv(R.id.recyclerView8)
        idleUntil { devices.shows("吊灯") }
        create.click(R.id.add)
        // The name is checked before anything else on saving.
        assertEquals("模式名称不能为空", toast())
        create.type(R.id.name, "午休模式")
        create.type(R.id.explain, "关灯关窗帘")
        create.click(R.id.linearLayout10)
        // After select all, the selected count equals the total count.
        assertEquals(create.text(R.id.all), create.text(R.id.some))
        // A device row shows exactly its name and its state, "关" for a device that is off.
        assertEquals(listOf("地暖", "关"), texts(devices.row("地暖")))
        create.click(R.id.state)
        // The state popup's yes is pressed before saving, and the saved mode is then expected to
        // have isUse 1.
        popup().findViewById<View>(R.id.yes).performClick()
        create.click(R.id.add)
        awaitToast("保存成功")
        assertTrue(create.isFinishing)
        val made = state { modes.single { it.name == "午休模式" } }
        assertEquals(seeded.roomId, made.regionalId)
        assertEquals(1, made.isUse)
        // Select all gives one command per listed device.
        assertEquals(create.text(R.id.all).toInt(), made.commands.size)
        // The mode list reloads on resume.
        controller.pause().resume()
        idleUntil { list.shows("午休模式") }

        // edit: its commands come back selected; rename it
        list.row("午休模式").findViewById<View>(R.id.item_scene_mode_management_compile).performClick()
        val edit = follow(awaitStarted(), NewModelActivity::class.java).get()
        // The same screen opened for editing shows the title "模式修改".
        assertEquals("模式修改", edit.text(R.id.toolbar_title))
        // Waits until the stored commands are shown as selected again, before renaming.
        idleUntil { edit.text(R.id.some) == made.commands.size.toString() }
        edit.type(R.id.name, "小憩模式")
        edit.click(R.id.add)
        awaitToast("保存成功")
        assertEquals("小憩模式", state { mode(made.id)!!.name })
        assertEquals(1, state { mode(made.id)!!.isUse })
        // Renaming keeps isUse and the full command list.
        assertEquals(create.text(R.id.all).toInt(), state { mode(made.id)!!.commands.size })
        controller.pause().resume()
        idleUntil { list.shows("小憩模式") }

        // delete
        list.row("小憩模式").findViewById<View>(R.id.item_scene_mode_management_delete).performClick()
        // The delete button asks for confirmation in a popup; save_rb confirms.
        popup().findViewById<View>(R.id.save_rb).performClick()
        awaitToast("删除成功")
        idleUntil { !list.shows("小憩模式") }
        assertNull(state { mode(made.id) })
    }

    // ---- 4. appointments (the tab is switched off: the pages are opened directly in the main screen)

    @Test
    fun appointmentIsAddedListedSwitchedEditedToAModeAndDeleted() {
        val mainController = main()
        val main = mainController.get()
        // The page is added over the main screen, since its tab is switched off.
        val page = main.open(AppointmentFragment(main))
        val list = page.requireView().rv(R.id.recyclerView7)
        // Lets the page's loading settle before the add button is used.
        quiet()

        // add: a name is required, then something to run
        page.requireView().findViewById<View>(R.id.add).performClick()
        val addIntent = awaitStarted()
        val add = follow(addIntent, AddAppointmentActivity::class.java).get()
        add.click(R.id.add)
        // The remark is checked first, then something to run.
        assertEquals("备注不能为空哦！", toast())
        add.type(R.id.remark, "晨会准备")
        add.click(R.id.add)
        awaitToast("请选择设备")

        add.click(R.id.repetition)
        val days = popup()
        days.findViewById<View>(R.id.monday).performClick()
        days.findViewById<View>(R.id.wednesday).performClick()
        days.findViewById<View>(R.id.confirm).performClick()
        // Monday and Wednesday show as "周一,周三" and are stored as "1,3" (checked below).
        assertEquals("周一,周三", add.text(R.id.name1))

        add.click(R.id.type)
        val typeIntent = awaitStarted()
        val type = follow(typeIntent, AppointmentTypeActivity::class.java).get()
        // The type screen opens on its device list.
        val devices = type.rv(R.id.recyclerview)
        idleUntil { devices.shows("吊灯") }
        devices.row("吊灯").performClick()
        devices.row("显示屏").performClick()
        devices.row("地暖").performClick()
        type.click(R.id.add)
        // The type screen sets its result and finishes; that result is handed to the add screen.
        returnResult(add, typeIntent, type)
        // A device result makes the add screen show "设备" as the type.
        assertEquals("设备", add.text(R.id.type_name))
        add.click(R.id.add)
        awaitToast("添加成功")
        assertTrue(add.isFinishing)
        val made = state { appointments.single() }
        assertEquals("晨会准备", made.name)
        assertEquals("1,3", made.repeatNumber)
        // Equipment 105, 109 and 114, which are the three ticked rows.
        assertEquals(setOf(seeded.equipment[105], seeded.equipment[109], seeded.equipment[114]), made.objList.map { it.objId }.toSet())
        // each row shows 关 (the devices are off): each sends it
        assertEquals(listOf("""{"value":0}"""), made.objList.map { it.command }.distinct())
        // as if it had been made for another time of day
        state { made.homeTime = "07:05" }

        // listed with its time and days; the switch turns it off
        mainController.pause().resume()
        idleUntil { list.shows("晨会准备") }
        // The row shows both the stored time and the repeat days.
        assertTrue(texts(list.row("晨会准备")).containsAll(listOf("07:05", "周一,周三")))
        list.row("晨会准备").findViewById<View>(R.id.item_appointment_switch).performClick()
        awaitToast("已关闭")
        // Switching off sets status to 0 on the backend.
        assertEquals(0, state { made.status })

        // edit the name only: the time and the devices stay
        list.row("晨会准备").performClick()
        val edit = follow(awaitStarted(), AddAppointmentActivity::class.java).get()
        assertEquals("晨会准备", edit.text(R.id.remark))
        edit.type(R.id.remark, "晨会")
        edit.click(R.id.add)
        awaitToast("修改成功")
        assertEquals("晨会", state { made.name })
        assertEquals("07:05", state { made.homeTime })
        // Changing the remark leaves all three device objects in place.
        assertEquals(3, state { made.objList.size })

        // edit again: run a mode instead of the devices
        mainController.pause().resume()
        // Because find matches substrings, the old name must be gone before row("晨会") is sure to
        // be the renamed row after the reload.
        idleUntil { list.shows("晨会") && !list.shows("晨会准备") }
        list.row("晨会").performClick()
        val edit2 = follow(awaitStarted(), AddAppointmentActivity::class.java).get()
        edit2.click(R.id.type)
        val typeIntent2 = awaitStarted()
        val type2 = follow(typeIntent2, AppointmentTypeActivity::class.java).get()
        // the device list has loaded (a late answer would redraw it over the modes)
        idleUntil { type2.rv(R.id.recyclerview).shows("吊灯") }
        // R.id.model switches the same RecyclerView from devices to modes.
        type2.click(R.id.model)
        val modes = type2.rv(R.id.recyclerview)
        modes.row("会议模式").performClick()
        type2.click(R.id.add)
        returnResult(edit2, typeIntent2, type2)
        // A mode result shows "模式" as the type.
        assertEquals("模式", edit2.text(R.id.type_name))
        edit2.click(R.id.add)
        awaitToast("修改成功")
        // Switching to a mode stores appointmentType 2, and the mode replaces all three devices.
        assertEquals(2, state { made.appointmentType })
        assertEquals(listOf(seeded.meetingModeId), state { made.objList.map { it.objId } })

        // delete
        mainController.pause().resume()
        idleUntil { list.shows("晨会") }
        list.row("晨会").performClick()
        val del = follow(awaitStarted(), AddAppointmentActivity::class.java).get()
        // Deleting from the edit screen asks for confirmation in a popup.
        del.click(R.id.delete)
        popup().findViewById<View>(R.id.save_rb).performClick()
        awaitToast("删除成功")
        assertTrue(state { appointments.isEmpty() })
        mainController.pause().resume()
        // relativeLayout3 is the page's empty-state view.
        val empty = page.requireView().findViewById<View>(R.id.relativeLayout3)
        idleUntil { empty.visibility == View.VISIBLE }
        // the deleted row is still in the list beneath: the overlay hides it and takes its taps
        assertEquals(PixelFormat.OPAQUE, empty.background?.opacity)
        // The tap goes through the window at the row's centre, so it reaches the overlay when the
        // overlay is on top.
        tap(main, list.row("晨会"))
        // No activity is started, because the overlay took the tap.
        assertNull(nextStarted())
    }

    @Test
    fun workAppointmentsShowTheHousesBookingsWithTheirModeAndWho() {
        state {
            // A booking at 09:30 on days "1,2,3,4,5,6,7" that runs the meeting mode.
            appointments += Appointment(newId("appt"), seeded.houseId, seeded.userId, "周会", "09:30", "1,2,3,4,5,6,7", 1, 2)
                .also { it.objList += AppointmentObj(newId("obj"), seeded.meetingModeId, null) }
            // A second booking with status 0, which the page must leave out.
            appointments += Appointment(newId("appt"), seeded.houseId, seeded.userId, "已停用", "10:00", "0", 1, 2)
                .also { it.status = 0; it.objList += AppointmentObj(newId("obj"), seeded.leaveModeId, null) }
        }
        val main = main().get()
        val page = main.open(WorkAppointmentFragment(main))
        val list = page.requireView().rv(R.id.recyclerView)
        idleUntil { list.shows("周会") }
        val row = texts(list.row("周会"))
        // The row texts include the booking's kind, its mode and who booked it; the row is passed
        // as the failure message.
        assertTrue(row.toString(), row.containsAll(listOf("我的预约", "模式：会议模式", "预约人：演示用户")))
        // One text is a date in yyyy-MM-dd form followed by the booking time.
        assertTrue(row.toString(), row.any { Regex("\\d{4}-\\d{2}-\\d{2} 09:30").matches(it) })
        assertFalse(list.shows("已停用"))
    }

    @Test
    fun modeWheelPicksAModeByTapAndConfirms() {
        val main = main().get()
        val rows = mutableListOf(
            SceneModeBean.Row(seeded.meetingModeId, 0, false, "会议模式", "会议模式", "", "", "", ""),
            SceneModeBean.Row(seeded.leaveModeId, 0, false, "离开模式", "离开模式", "", "", "", ""))
        var picked: Pair<String?, String?>? = null
        // The popup opens on the title "离开模式", which is row index 1, so the wheel starts there.
        val wheelPopup = ModelPopwindow(main, "离开模式", rows)
        wheelPopup.setBirthdayListener(object : ModelPopwindow.OnBirthListener {
            override fun onClick(title: String?, ids: String?) { picked = title to ids }
        })
        wheelPopup.showAtLocation(main.window.decorView, Gravity.BOTTOM, 0, 0)
        val wheel = wheelPopup.contentView.findViewById<WheelView>(R.id.wv_list)
        assertEquals(1, wheel.currentItem)
        // Only a visible wheel child showing "会议模式" is clicked, so the tap picks that row.
        val item = (0 until wheel.childCount).map { wheel.getChildAt(it) }
            .first { it.visibility == View.VISIBLE && texts(it).contains("会议模式") }
        item.performClick()
        // Clicking the row moves the wheel to index 0 without confirming.
        assertEquals(0, wheel.currentItem)
        wheelPopup.contentView.findViewById<TextView>(R.id.tv_sure).performClick()
        // Confirming hands the listener the title and id of the current row.
        assertEquals("会议模式" to seeded.meetingModeId, picked)
        // Confirming also dismisses the popup.
        assertFalse(wheelPopup.isShowing)
    }
}
