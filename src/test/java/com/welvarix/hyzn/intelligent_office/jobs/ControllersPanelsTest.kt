/*
 * Drives the controller and panel screens through Robolectric as a user would: it taps rows,
 * swipes them open and chooses from popups, then checks toasts, started intents and the shared
 * backend state. Every test begins with loggedIn() and reads or changes backend data only inside
 * state { }, so the seeded controller and panel ids resolve against one store. The helpers at the
 * top turn screen actions into single calls. row finds a list row by its visible text, swipe
 * exposes a row's hidden buttons, pick chooses from the popup shown last, and opened follows the
 * last started intent into a live activity.
 */
package com.welvarix.hyzn.intelligent_office.jobs

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Equipment
import backend.Mode
import backend.Room
import backend.Scene
import com.welvarix.hyzn.intelligent_office.AppTest
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.activity.AddEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.activity.NewSceneActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.ChooseScenarioActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerEquipmentBindingActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerEquipmentDetailsActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerPanelActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerPanelEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyEditorControllerActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyEquipmentUpgradeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Controllers and their channels, panels and their keys. */
class ControllersPanelsTest : AppTest() {

    // ---- helpers (screens as a user sees them)

    /** the row that shows [text], once the list has laid it out (scrolling through the list) */
    private fun RecyclerView.row(text: String): View {
        var found: View? = null
        var next = 0
        // Each pass checks the laid-out children for a view showing the text. If none has it, the
        // list scrolls one adapter position further, wrapping with modulo, so a list of 5 visits
        // 0, 1, 2, 3, 4, 0 and so on until the row is bound. An empty adapter is never scrolled
        // and the loop just waits.
        idleUntil {
            found = (0 until childCount).map { getChildAt(it) }.firstOrNull { v -> texts(v).any { it == text } }
            val count = adapter?.itemCount ?: 0
            if (found == null && count > 0) scrollToPosition(next++ % count)
            found != null
        }
        // found is assigned inside the wait, and the wait ends only once found is non-null, so the
        // !! holds on return.
        return found!!
    }

    /**
     * Unlike row, this looks only at children already laid out and never scrolls. That suits
     * checks that a row has gone or has reappeared in view.
     */
    private fun RecyclerView.shows(text: String) = (0 until childCount).any { i -> texts(getChildAt(i)).any { it == text } }

    /**
     * Reads the popup window shown most recently in the app, so call it after the tap that opens
     * the popup and before any other popup appears.
     */
    private fun popup(): View = shadowOf(app).latestPopupWindow.contentView

    /** picks [text] in the list popup (popupwindow_area) the screen opened last */
    private fun pick(text: String) = popup().findViewById<RecyclerView>(R.id.rv_consultant_list).row(text).performClick()

    /**
     * performClick returns false when the view has no click listener, so a tap on an inert view
     * fails the test here.
     */
    private fun View.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    /** drags the row's slide to the left as a finger would; its edit and delete buttons come out */
    private fun View.swipe(slideId: Int): View {
        val slide = findViewById<HorizontalScrollView>(slideId)
        // The gesture runs along the vertical middle of the slide and starts 10px inside its right
        // edge.
        val y = slide.height / 2f
        val t = SystemClock.uptimeMillis()
        var x = slide.width - 10f
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        for (i in 1..10) {
            // Ten steps of width/12 move the finger five-sixths of the width to the left. For a
            // 120px slide, x goes from 110 to 10 in steps of 10.
            x -= slide.width / 12f
            // Event times rise by 10ms per move, so the scroll view sees a moving finger with a
            // velocity rather than simultaneous events.
            slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, MotionEvent.ACTION_MOVE, x, y, 0))
        }
        // The UP event at 120ms ends the drag. The slide must then rest scrolled to the right
        // (scrollX > 0), which is the position where the buttons show.
        slide.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y, 0))
        assertTrue("the row did not open", slide.scrollX > 0)
        // Returns the row rather than the slide, so the caller can click a button on it by id.
        return this
    }

    /**
     * Maps the seed key to its equipment id, then looks up the live record inside state. The !!
     * fails once that equipment has been removed.
     */
    private fun eq(tr: Int): Equipment = state { eq(seeded.equipment[tr])!! }

    /**
     * These are getters, not stored values, so each read sees the record as it is in state at that
     * moment, including edits and removals.
     */
    private val controller get() = eq(104)
    private val panel get() = eq(112)

    /**
     * Adds a room to the seeded house and returns it, which gives the area popups a second room to
     * choose.
     */
    private fun secondRoom(): Room = state { Room(newId("room"), seeded.houseId, "经理室").also { rooms += it } }

    /**
     * Fails if nothing was started. Otherwise it follows the latest started intent as the given
     * class and returns that activity.
     */
    private fun <T : Activity> opened(cls: Class<T>): T = follow(nextStarted()!!, cls).get()

    private fun channels(id: String): Activity {
        // Passes the controller id under "id", the same extra the controller list puts on the
        // intent, as the first test checks.
        val intent = Intent(app, MyControllerEquipmentActivity::class.java).putExtra("id", id)
        return launch(MyControllerEquipmentActivity::class.java, intent).get()
    }

    // ---- controllers

    @Test
    fun controllersListUpgradeEditAndUnbind() {
        loggedIn()
        // Created before any screen opens, so the edit screen's area popup can list it later.
        val office = secondRoom()
        // a second controller with nothing wired to it
        state { newEquipment(seeded.houseId, seeded.roomId, "空控制器", 104) }
        val screen = launch(MyControllerActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView7)
        // row matches a whole text, so this finds the seeded controller rather than "空控制器". That
        // row must show its room, its online state and that it can be upgraded.
        assertTrue(texts(list.row("控制器")).containsAll(listOf("会议室", "在线", "可升级")))
        assertEquals("一键升级", screen.text(R.id.upgrade))

        // Confirming the upgrade popup starts one upgrade. The toast, the button text and the
        // controller's upgradeStatus all change afterwards.
        screen.click(R.id.upgrade)
        assertEquals("确定要一键升级设备吗？", popup().findViewById<TextView>(R.id.tips).text.toString())
        popup().click(R.id.save_rb)
        awaitToast("开始升级1个设备")
        assertEquals("正在升级中", screen.text(R.id.upgrade))
        assertEquals(1, state { controller.upgradeStatus })

        // a tap opens the channels, unless nothing is wired
        list.row("空控制器").click(R.id.item_my_controller_content)
        assertEquals("控制器下面没有设备", toast())
        // Only the controller that has channels wired opens a screen. The intent must name the
        // channel activity and carry the controller's id.
        list.row("控制器").click(R.id.item_my_controller_content)
        val next = nextStarted()!!
        assertEquals(MyControllerEquipmentActivity::class.java.name, next.component!!.className)
        assertEquals(controller.id, next.getStringExtra("id"))

        // edit: name, room, note; empty fields are refused
        list.row("控制器").swipe(R.id.item_my_controller_slide).click(R.id.item_my_controller_compile)
        val edit = opened(MyEditorControllerActivity::class.java)
        assertEquals(listOf("控制器", "会议室控制器"), listOf(edit.text(R.id.name), edit.text(R.id.note)))
        // The room name fills in after the name and note do, so it is polled rather than asserted
        // at once.
        idleUntil { edit.text(R.id.area_name) == "会议室" }
        // preserve2 is hidden when a controller is edited, and the panel test expects it to be
        // visible for a panel.
        assertEquals(View.GONE, edit.findViewById<View>(R.id.preserve2).visibility)
        edit.type(R.id.name, "")
        edit.click(R.id.preserve)
        // The empty name is refused before anything is saved, and the screen stays open for the
        // next edits.
        assertEquals("名称不能为空！", toast())
        edit.type(R.id.name, "总控")
        edit.type(R.id.note, "经理室的控制器")
        edit.click(R.id.area_name)
        pick("经理室")
        assertEquals("经理室", edit.text(R.id.area_name))
        edit.click(R.id.preserve)
        awaitToast("修改成功")
        assertTrue(edit.isFinishing)
        // One save stores all three fields, with the room stored as the new room's id rather than
        // as its name.
        state { assertEquals(listOf("总控", office.id, "经理室的控制器"), controller.run { listOf(name, regionId, remarks) }) }

        // unbind the controller from the house
        val id = controller.id
        list.row("控制器").swipe(R.id.item_my_controller_slide).click(R.id.item_my_controller_delete)
        popup().click(R.id.save_rb)
        awaitToast("解绑成功")
        // The id is read before unbinding because the controller getter fails once the record is
        // gone. Unbinding removes the equipment from state entirely, so the lookup returns null.
        assertNull(state { eq(id) })
        idleUntil { !list.shows("控制器") }
    }

    @Test
    fun controllerChannelsToggleTriggerUpgradeAndUnbind() {
        loggedIn()
        val lamp = eq(105)
        // Binds the meeting mode to the second channel (index 1), which makes its row show that
        // mode's name for the trigger below.
        state { controller.channels[1].modeId = seeded.meetingModeId }
        val screen = channels(controller.id)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView7)
        // Scrolls until the third channel's row is bound, which shows the list is populated before
        // any rows are tapped.
        list.row("通道3")
        // toggle the lamp wired to channel 1
        list.row("吊灯").click(R.id.item_controller_equipment_img)
        // The lamp's stored value must turn "1" before the success toast is awaited.
        idleUntil { state { lamp.values["value"] } == "1" }
        awaitToast("操作成功")
        // trigger the mode bound to channel 2
        list.row("会议模式").click(R.id.item_controller_equipment_model_img)
        awaitToast("执行成功")
        // Triggering the mode marks it in use in the store.
        assertEquals(1, state { mode(seeded.meetingModeId)!!.isUse })

        // the controller's firmware is older than its model's: upgrade notes, then start
        assertEquals("设备升级", screen.text(R.id.upgrade))
        screen.click(R.id.upgrade)
        val upgrade = opened(MyEquipmentUpgradeActivity::class.java)
        assertEquals(listOf("1.0.0", "1.2.0", "修复通道状态上报"),
            listOf(upgrade.text(R.id.equipmentVersion), upgrade.text(R.id.productModelVersion), upgrade.text(R.id.upgradeRemark)))
        // refused while the controller is offline: the screen stays
        state { controller.state = 0 }
        upgrade.click(R.id.upgrade)
        awaitToast("设备不在线")
        assertFalse(upgrade.isFinishing)
        state { controller.state = 1 }
        upgrade.click(R.id.upgrade)
        awaitToast("开始升级")
        assertTrue(upgrade.isFinishing)
        assertEquals(1, state { controller.upgradeStatus })

        // unbind the lamp from its channel: the lamp stays in the house
        list.row("吊灯").click(R.id.item_controller_equipment_delete)
        assertEquals("您是否解除当前控制器下的设备", popup().findViewById<TextView>(R.id.tips).text.toString())
        popup().click(R.id.save_rb)
        awaitToast("删除成功")
        // Once the lamp is unbound, the row falls back to its bare channel label.
        idleUntil { list.shows("通道1") }
        // lamp is the record fetched before the unbind, so contains shows that the device itself
        // stays in the house's equipment.
        state { assertNull(controller.channels[0].equipmentId); assertTrue(equipment.contains(lamp)) }
    }

    @Test
    fun channelDetailsRenameMoveBindAModeAndDelete() {
        loggedIn()
        val lamp = eq(105)
        val office = secondRoom()
        val screen = channels(controller.id)
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView7)
        list.row("吊灯").click(R.id.item_controller_equipment_compile)
        val details = opened(MyControllerEquipmentDetailsActivity::class.java)
        // The type and the room load after the screen opens, so both are polled together.
        idleUntil { details.text(R.id.type) == "智能灯" && details.text(R.id.area_name) == "会议室" }
        assertEquals(listOf("吊灯", "会议室吊灯"), listOf(details.text(R.id.name), details.text(R.id.note)))

        // nothing chosen, then an empty name, then a mode without its room
        details.click(R.id.equipment_selected)
        details.click(R.id.preserve)
        assertEquals("请选择设备或者模式", toast())
        details.click(R.id.equipment_selected)
        details.type(R.id.name, "")
        details.click(R.id.preserve)
        assertEquals("设备名称不能为空！", toast())
        details.type(R.id.name, "主灯")
        details.click(R.id.area_name)
        pick("经理室")
        // Choosing a mode before its room is set fails validation on save.
        details.click(R.id.model_selected)
        details.click(R.id.preserve)
        assertEquals("模式区域不能为空！", toast())

        // the mode: its room, then one of the room's modes
        details.click(R.id.model_area)
        pick("会议室")
        // Waits after the mode room is picked, because the mode popup that opens next lists that
        // room's modes.
        quiet()
        details.click(R.id.model_name)
        pick("离开模式")
        details.click(R.id.preserve)
        awaitToast("保存成功")
        assertTrue(details.isFinishing)
        // A single save renames the lamp, moves it to the new room and binds both the lamp and the
        // leave mode to channels[0].
        state {
            assertEquals(listOf("主灯", office.id), listOf(lamp.name, lamp.regionId))
            assertEquals(lamp.id, controller.channels[0].equipmentId)
            assertEquals(seeded.leaveModeId, controller.channels[0].modeId)
        }

        // delete the channel's equipment
        screen.click(R.id.toolbar_right)
        // The row is now found by the lamp's new name.
        list.row("主灯").click(R.id.item_controller_equipment_compile)
        val again = opened(MyControllerEquipmentDetailsActivity::class.java)
        again.click(R.id.toolbar_right)
        assertEquals("确定要删除吗？", popup().findViewById<TextView>(R.id.tips).text.toString())
        popup().click(R.id.save_rb)
        awaitToast("删除成功")
        // Deleting from the details screen also removes the lamp from the house's equipment,
        // unlike unbinding it from the channel list in the previous test.
        state { assertNull(controller.channels[0].equipmentId); assertFalse(equipment.contains(lamp)) }
    }

    @Test
    fun bindEquipmentToAChannel() {
        loggedIn()
        val curtain = eq(106)
        // The channel is given as the one-based string "3", and the binding is expected to land in
        // channels[2].
        val intent = Intent(app, MyControllerEquipmentBindingActivity::class.java)
            .putExtra("id", controller.id).putExtra("subcmd", "1").putExtra("channel", "3")
        val screen = launch(MyControllerEquipmentBindingActivity::class.java, intent).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView8)
        // The row's label joins the room and the name with two spaces.
        assertTrue(texts(list.row("窗帘")).contains("会议室  窗帘"))
        // equipment already wired to a channel is not offered
        assertFalse(list.shows("吊灯"))
        // The toolbar action reads "刷新" until a row is selected. It then reads "绑定", and tapping
        // it performs the bind and closes the screen.
        assertEquals("刷新", screen.text(R.id.toolbar_right))
        list.row("窗帘").performClick()
        assertEquals("绑定", screen.text(R.id.toolbar_right))
        screen.click(R.id.toolbar_right)
        awaitToast("绑定成功")
        assertTrue(screen.isFinishing)
        assertEquals(curtain.id, state { controller.channels[2].equipmentId })
    }

    // ---- panels

    @Test
    fun panelsListReprovisionAndUnbind() {
        loggedIn()
        val screen = launch(MyControllerPanelActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView7)
        // The panel row shows its room and its online state, but no upgrade text.
        assertTrue(texts(list.row("智能面板")).containsAll(listOf("会议室", "在线")))
        // its firmware is current: no upgrade offered
        assertEquals(View.GONE, screen.findViewById<View>(R.id.upgrade).visibility)

        list.row("智能面板").click(R.id.item_my_controller_content)
        val keys = nextStarted()!!
        assertEquals(MyControllerPanelEquipmentActivity::class.java.name, keys.component!!.className)
        assertEquals(panel.id, keys.getStringExtra("id"))

        // edit carries the serial: re-provisioning opens add-equipment with it
        list.row("智能面板").click(R.id.item_my_controller_compile)
        val edit = opened(MyEditorControllerActivity::class.java)
        // preserve2 shows for a panel. It starts add-equipment with the panel's serial in "id",
        // not its record id, and closes the edit screen.
        assertEquals(View.VISIBLE, edit.findViewById<View>(R.id.preserve2).visibility)
        edit.click(R.id.preserve2)
        val add = nextStarted()!!
        assertEquals(AddEquipmentActivity::class.java.name, add.component!!.className)
        assertEquals(panel.sn, add.getStringExtra("id"))
        assertTrue(edit.isFinishing)

        val id = panel.id
        list.row("智能面板").click(R.id.item_my_controller_delete)
        popup().click(R.id.save_rb)
        awaitToast("解绑成功")
        // As with the controller, unbinding removes the panel record from state, so its saved id
        // looks up null.
        assertNull(state { eq(id) })
    }

    @Test
    fun panelKeysToggleTriggerChooseASceneAndDelete() {
        loggedIn()
        val curtain = eq(106)
        // channel 3 switches the curtain; a scene in the room with a mode of its own
        val projection = state {
            panel.channels[2].equipmentId = curtain.id
            val scene = Scene(newId("scene"), seeded.houseId, seeded.roomId, "会议场景").also { scenes += it }
            Mode(newId("mode"), seeded.houseId, scene.id, "投影模式", "只开显示屏").also { modes += it }
        }
        val intent = Intent(app, MyControllerPanelEquipmentActivity::class.java).putExtra("id", panel.id)
        val screen = launch(MyControllerPanelEquipmentActivity::class.java, intent).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView7)
        // Scrolls until the fourth channel's row is bound, so every key row exists before any is
        // tapped.
        list.row("通道4")

        list.row("窗帘").click(R.id.img)
        // The curtain tap moves its stored position to "100" before the success toast.
        idleUntil { state { curtain.values["position"] } == "100" }
        awaitToast("操作成功")
        list.row("离开模式").click(R.id.model_img)
        awaitToast("执行成功")
        assertEquals(1, state { mode(seeded.leaveModeId)!!.isUse })

        // a strong-current channel is edited in the details screen
        list.row("窗帘").click(R.id.compile)
        val details = nextStarted()!!
        assertEquals(MyControllerEquipmentDetailsActivity::class.java.name, details.component!!.className)
        // The details screen gets the panel id, the one-based channel "3", subcmd "1" and the
        // curtain's type id, all as strings. The mode extra defaults to true here, so a missing
        // extra fails the assertFalse below.
        assertEquals(listOf(panel.id, "3", "1", curtain.typeId), listOf("id", "channel", "subcmd", "typeId").map { details.getStringExtra(it) })
        assertFalse(details.getBooleanExtra("mode", true))

        // a scene key: create a scene for it, or choose one
        list.row("会议模式").click(R.id.compile)
        assertEquals("选择场景还是创建新场景", popup().findViewById<TextView>(R.id.tips).text.toString())
        // cancel_rb is the create option. NewSceneActivity receives type1 "1", the key's name and
        // the panel id.
        popup().click(R.id.cancel_rb)
        val create = nextStarted()!!
        assertEquals(NewSceneActivity::class.java.name, create.component!!.className)
        assertEquals(listOf("1", "会议模式", panel.id), listOf("type1", "name", "id").map { create.getStringExtra(it) })

        list.row("会议模式").click(R.id.compile)
        // save_rb is the choose option, which opens the scene chooser instead.
        popup().click(R.id.save_rb)
        val choose = opened(ChooseScenarioActivity::class.java)
        choose.click(R.id.save)
        assertEquals("场景选择不能为空！", toast())
        quiet()
        choose.click(R.id.scene_name)
        pick("会议场景")
        choose.click(R.id.model_name)
        // The mode popup fills only after a scene has been chosen. The test waits until that popup
        // is showing and lists the new mode, so pick does not read the scene popup.
        idleUntil { shadowOf(app).latestPopupWindow.isShowing && texts(popup()).contains("投影模式") }
        pick("投影模式")
        choose.click(R.id.save)
        awaitToast("设置成功")
        assertTrue(choose.isFinishing)
        // The chosen mode is bound to channels[0], the key whose row showed "会议模式".
        assertEquals(projection.id, state { panel.channels[0].modeId })

        // delete a key's binding
        list.row("离开模式").click(R.id.delete)
        assertEquals("您是否删除当前控制器下的设备", popup().findViewById<TextView>(R.id.tips).text.toString())
        popup().click(R.id.save_rb)
        awaitToast("删除成功")
        // Deleting the leave mode's key clears channels[1].modeId, and the row falls back to its
        // "通道2" label.
        idleUntil { list.shows("通道2") }
        assertNull(state { panel.channels[1].modeId })
    }
}
