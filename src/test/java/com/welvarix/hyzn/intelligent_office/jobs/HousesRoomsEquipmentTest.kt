/*
 * Covers the house, room and equipment screens reached from the My tab. Each test walks the real
 * activity chain under Robolectric and checks both what the lists show and what the in-process
 * backend state holds afterwards. main() logs in and keeps the MainActivity controller, which
 * fromMyTab and the later Home tab check rely on; fromMyTab clicks a My-tab entry and follows the
 * activity it starts. The row helpers read recyclerView7 through its layout manager, so only
 * laid-out rows count. back() pauses and resumes a controller, so a screen that reloads on resume
 * shows changes made by its child screens. Every read or write of backend.state is done inside
 * synchronized blocks on that state.
 */
package com.welvarix.hyzn.intelligent_office.jobs

import android.app.Activity
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import backend.Authorization
import backend.Project
import backend.Room
import com.welvarix.hyzn.intelligent_office.AppTest
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.NewHouseActivity
import com.welvarix.hyzn.intelligent_office.view.activity.NewRoomActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyEquipmentDetailsActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyEquipmentSortingActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyHouseActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyRoomActivity
import com.welvarix.hyzn.intelligent_office.view.fragment.HomeFragment
import com.welvarix.hyzn.intelligent_office.view.fragment.MyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Houses, rooms and their order, my equipment and its details. */
class HousesRoomsEquipmentTest : AppTest() {

    /**
     * Set by main(). Being lateinit, reading it before main() has run throws.
     */
    private lateinit var mainController: ActivityController<MainActivity>

    private fun main(): MainActivity {
        loggedIn()
        mainController = startMain()
        return mainController.get()
    }

    /** the main screen's My tab, then one of its entries */
    private fun <T : Activity> fromMyTab(entry: Int, cls: Class<T>): ActivityController<T> {
        val main = main()
        main.click(R.id.my)
        // performClick returns true only when a click listener ran, so the assert fails for an
        // entry with no listener.
        assertTrue(main.page<MyFragment>().findViewById<View>(entry).performClick())
        return follow(awaitStarted(), cls)
    }

    private fun Activity.list(): RecyclerView = findViewById(R.id.recyclerView7)

    /**
     * findViewByPosition returns null for a position that is not laid out, and the !! turns that
     * into a test failure.
     */
    private fun RecyclerView.row(i: Int): View = layoutManager!!.findViewByPosition(i)!!

    /** the list's rows, each as the texts it shows */
    private fun RecyclerView.rows(): List<List<String>> = (0 until adapter!!.itemCount).mapNotNull {
        layoutManager!!.findViewByPosition(it)?.let { v -> texts(v) }
    }

    /**
     * Fails unless the latest popup window is showing, then returns its content view for lookups.
     */
    private fun popup(): View = shadowOf(app).latestPopupWindow.also { assertTrue(it.isShowing) }.contentView

    private fun setText(root: View, id: Int, text: String) = root.findViewById<EditText>(id).setText(text)

    /**
     * Counts recorded requests whose text contains path. An answer of 0 proves that a validation
     * failure sent nothing.
     */
    private fun requested(path: String) = synchronized(backend.state) { backend.state.requests.count { path in it } }

    /** back here from a screen this one started: it resumes */
    private fun <T : Activity> ActivityController<T>.back() = pause().resume()

    @Test
    fun housesListNewRenameDeleteAndHomeTabShowsTheNewHouse() {
        // a house of another user into which the owner was invited: listed, but not his to edit
        synchronized(backend.state) {
            // The house belongs to the guest user. An authorization with status 1 and the
            // logged-in user's id links him to it, so it is listed with the member role, but
            // editing it is refused with a toast.
            val s = backend.state
            val other = Project(s.newId("house"), "访客之家", s.userByPhone(seeded.guestPhone)!!.id).also { s.houses += it }
            s.authorizations += Authorization(s.newId("auth"), other.id, seeded.phone, "演示用户", other.ownerId)
                .apply { status = 1; userId = seeded.userId }
        }
        val houses = fromMyTab(R.id.house, MyHouseActivity::class.java)
        val list = houses.get().list()
        idleUntil { list.rows() == listOf(listOf("演示办公室", "管理员", "编辑", "删除"), listOf("访客之家", "成员", "编辑", "删除")) }
        list.row(1).findViewById<View>(R.id.item_my_house_compile).performClick()
        assertEquals("不是管理员是不可以操作的哦！", toast())

        // new house: a name is required, then its first room
        houses.get().click(R.id.add)
        val newHouse = follow(awaitStarted(), NewHouseActivity::class.java).get()
        newHouse.click(R.id.preserve)
        assertEquals("房屋名称不能为空哦！", toast())
        assertEquals(0, requested("projectInfo/save"))
        setText(newHouse.window.decorView, R.id.house_name, " 研发中心 ")
        // Saving starts NewRoomActivity and finishes NewHouseActivity, so the new house gets its
        // first room straight away.
        newHouse.click(R.id.preserve)
        val newRoom = follow(awaitStarted(), NewRoomActivity::class.java).get()
        assertTrue(newHouse.isFinishing)
        setText(newRoom.window.decorView, R.id.room_name, "实验室")
        newRoom.click(R.id.keep)
        idleUntil { newRoom.isFinishing }
        // single throws unless exactly one house has this name, and the room list must belong to
        // that house alone.
        val created = synchronized(backend.state) {
            backend.state.houses.single { it.name == "研发中心" }.also { h ->
                assertEquals(listOf("实验室"), backend.state.rooms.filter { it.piid == h.id }.map { it.name })
            }
        }
        houses.back()
        idleUntil { list.rows().map { it[0] } == listOf("演示办公室", "访客之家", "研发中心") }

        // the Home tab lists it among the houses to switch to
        mainController.pause().resume()
        val home = mainController.get().page<HomeFragment>()
        quiet()
        home.findViewById<View>(R.id.project).performClick()
        idleUntil { "研发中心" in texts(popup()) }
        shadowOf(app).latestPopupWindow.dismiss()

        // rename it in the edit popup
        list.row(2).findViewById<View>(R.id.item_my_house_compile).performClick()
        // The edit popup starts filled with the current name. created is the state's own object,
        // so after saving it must itself carry the new name, read under the lock.
        popup().let {
            assertEquals("研发中心", it.findViewById<EditText>(R.id.input).text.toString())
            setText(it, R.id.input, "研发中心二期")
            it.findViewById<View>(R.id.save_rb).performClick()
        }
        idleUntil { list.rows().getOrNull(2)?.get(0) == "研发中心二期" }
        assertEquals("修改成功", toast())
        assertEquals("研发中心二期", synchronized(backend.state) { created.name })

        // delete it after confirming
        list.row(2).findViewById<View>(R.id.item_my_house_delete).performClick()
        popup().findViewById<View>(R.id.save_rb).performClick()
        idleUntil { list.rows().size == 2 }
        assertNull(synchronized(backend.state) { backend.state.house(created.id) })

        // a house opens its rooms
        list.row(0).findViewById<View>(R.id.item_my_house_content).performClick()
        assertEquals(seeded.houseId, follow(awaitStarted(), MyRoomActivity::class.java).get().intent.getStringExtra("piid"))

        // no house left: the empty view shows and the user stays logged in here
        synchronized(backend.state) { backend.state.houses.clear(); backend.state.authorizations.clear() }
        houses.back()
        idleUntil { houses.get().findViewById<View>(R.id.relativeLayout3).visibility == View.VISIBLE }
        assertFalse(houses.get().isFinishing)
    }

    @Test
    fun roomsListNewRenameOrderAndDelete() {
        val houses = fromMyTab(R.id.house, MyHouseActivity::class.java)
        // The seeded user has one house, which opens a room list holding only the seeded room.
        idleUntil { houses.get().list().childCount == 1 }
        houses.get().list().row(0).findViewById<View>(R.id.item_my_house_content).performClick()
        val rooms = follow(awaitStarted(), MyRoomActivity::class.java)
        val list = rooms.get().list()
        idleUntil { list.rows() == listOf(listOf("会议室", "编辑", "删除")) }

        // new room: a name is required
        rooms.get().click(R.id.add)
        val newRoom = follow(awaitStarted(), NewRoomActivity::class.java).get()
        newRoom.click(R.id.keep)
        assertEquals("房间名称不能为空哦！", toast())
        setText(newRoom.window.decorView, R.id.room_name, "前台")
        newRoom.click(R.id.keep)
        idleUntil { newRoom.isFinishing }
        rooms.back()
        idleUntil { list.rows().map { it[0] } == listOf("会议室", "前台") }

        // rename it
        list.row(1).findViewById<View>(R.id.item_my_room_compile).performClick()
        popup().let {
            setText(it, R.id.input, "接待室")
            it.findViewById<View>(R.id.save_rb).performClick()
        }
        idleUntil { list.rows().map { it[0] } == listOf("会议室", "接待室") }
        val added = synchronized(backend.state) { backend.state.rooms.single { it.name == "接待室" } }

        // order: move it up, save; the list follows the saved order
        assertEquals(View.VISIBLE, rooms.get().findViewById<View>(R.id.sorting).visibility)
        rooms.get().click(R.id.sorting)
        val sortingScreen = follow(awaitStarted(), MyEquipmentSortingActivity::class.java)
        val sorting = sortingScreen.get()
        val order = sorting.list()
        idleUntil { order.rows().map { it[0] } == listOf("会议室", "接待室") }
        // back on the screen: still one drag helper moves the rows
        sortingScreen.back()
        quiet()
        assertEquals(1, order.itemDecorationCount)
        order.row(1).findViewById<View>(R.id.item_my_equipment_sorting_rising).performClick()
        idleUntil { order.rows().map { it[0] } == listOf("接待室", "会议室") }
        // The toolbar button saves the order. The top row gets the highest sort: with two rooms,
        // the moved room, now first, gets 2 and the seeded room gets 1.
        sorting.click(R.id.toolbar_right)
        idleUntil { sorting.isFinishing }
        assertEquals("排序成功", toast())
        synchronized(backend.state) { assertEquals(listOf(2, 1), listOf(added.sort, backend.state.room(seeded.roomId)!!.sort)) }
        rooms.back()
        idleUntil { list.rows().map { it[0] } == listOf("接待室", "会议室") }

        // delete it
        list.row(0).findViewById<View>(R.id.item_my_room_delete).performClick()
        popup().findViewById<View>(R.id.save_rb).performClick()
        idleUntil { list.rows().map { it[0] } == listOf("会议室") }
        assertNull(synchronized(backend.state) { backend.state.room(added.id) })
    }

    @Test
    fun myEquipmentByRoomEditAndDelete() {
        // A second, empty room is added so the list has two room groups.
        val lobby = synchronized(backend.state) {
            backend.state.rooms += Room(backend.state.newId("room"), seeded.houseId, "前台")
            backend.state.rooms.last()
        }
        val equipment = fromMyTab(R.id.equipment, MyEquipmentActivity::class.java)
        val screen = equipment.get()
        val list = screen.list()
        idleUntil { list.rows().size == 2 }
        val inRoom = synchronized(backend.state) { backend.state.equipment.filter { it.regionId == seeded.roomId } }
        // The all count must equal the number of equipment in the seeded room. Each header row
        // reads the room name, the device count with 个设备, and 展开.
        assertEquals(inRoom.size.toString(), screen.text(R.id.all))
        assertEquals(listOf(listOf("会议室", "${inRoom.size}个设备", "展开"), listOf("前台", "0个设备", "展开")), list.rows())

        // open the room: its equipment by name; one of them opens its details
        list.row(0).findViewById<View>(R.id.item_my_equipment_header).performClick()
        // The nested equipment list inside a room's row.
        fun devices(room: Int) = list.row(room).findViewById<RecyclerView>(R.id.item_my_equipment_list)
        idleUntil { devices(0).childCount > 0 }
        // Only laid-out children are compared, so the expected names are cut to childCount. Their
        // order must match the room's order in the state.
        assertEquals(inRoom.map { it.name }.take(devices(0).childCount), texts(devices(0)))
        // The lamp's index among the room's equipment is also its position in the nested list.
        val lampAt = inRoom.indexOfFirst { it.id == seeded.equipment[105] }
        devices(0).row(lampAt).findViewById<View>(R.id.relativeLayout4).performClick()
        val details = follow(awaitStarted(), MyEquipmentDetailsActivity::class.java).get()
        idleUntil { details.text(R.id.area_name) == "会议室" }
        assertEquals("吊灯", details.text(R.id.name))

        // a name is required
        setText(details.window.decorView, R.id.name, "  ")
        details.click(R.id.preserve)
        assertEquals("设备名称不能为空！", toast())

        // new name and room (chosen in the area popup)
        setText(details.window.decorView, R.id.name, "主灯")
        details.click(R.id.area_name)
        // The area popup lists 全局 first and then the rooms in order, so position 2 is the room
        // added above.
        val areas = popup().findViewById<RecyclerView>(R.id.rv_consultant_list)
        idleUntil { texts(areas) == listOf("全局", "会议室", "前台") }
        areas.row(2).performClick()
        assertEquals("前台", details.text(R.id.area_name))
        details.click(R.id.preserve)
        idleUntil { details.isFinishing }
        assertEquals("修改成功", toast())
        // A single save changes both the name and the regionId in the state.
        synchronized(backend.state) {
            val lamp = backend.state.eq(seeded.equipment[105])!!
            assertEquals(listOf("主灯", lobby.id), listOf(lamp.name, lamp.regionId))
        }
        equipment.back()
        // After resuming, the lobby's header counts the moved lamp.
        idleUntil { list.rows().getOrNull(1) == listOf("前台", "1个设备", "展开") }

        // delete it from its details after confirming
        list.row(1).findViewById<View>(R.id.item_my_equipment_header).performClick()
        idleUntil { texts(devices(1)) == listOf("主灯") }
        devices(1).row(0).findViewById<View>(R.id.relativeLayout4).performClick()
        val again = follow(awaitStarted(), MyEquipmentDetailsActivity::class.java).get()
        // The toolbar button on the details screen deletes after a confirming popup. The lobby's
        // count then drops back to 0.
        again.click(R.id.toolbar_right)
        popup().findViewById<View>(R.id.save_rb).performClick()
        idleUntil { again.isFinishing }
        assertEquals("删除成功", toast())
        assertNull(synchronized(backend.state) { backend.state.eq(seeded.equipment[105]) })
        equipment.back()
        idleUntil { list.rows().getOrNull(1) == listOf("前台", "0个设备", "展开") }

        // the select-all bar opens every room
        screen.click(R.id.linearLayout10)
        idleUntil { list.rows().firstOrNull()?.get(2) == "收起" }
        list.scrollToPosition(1)
        idleUntil { list.layoutManager!!.findViewByPosition(1)?.let { texts(it)[2] } == "收起" }
    }
}
