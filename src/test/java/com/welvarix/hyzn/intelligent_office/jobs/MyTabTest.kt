/*
 * Robolectric tests for the My tab and the screens it opens: messages, the manual's web page, user
 * permissions and ganged-control thresholds. Each test adds rows to the backend through state { },
 * drives screens by clicks and typing, and then checks toasts, started intents and the records
 * left in state. The row helper here scrolls the list while it waits, so it also finds rows that
 * start off screen; shows() reads only the rows already laid out. popup() reads the latest popup
 * each time it is called, so it is called again after every new popup opens.
 */
package com.welvarix.hyzn.intelligent_office.jobs

import android.content.Intent
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import backend.Authorization
import backend.Project
import backend.Room
import com.welvarix.hyzn.intelligent_office.AppTest
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.activity.ChangePasswordActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.WebActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerPanelActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyGangedControlActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyHouseActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyManualActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyMessageActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyPermissionActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyPermissionAdd2Activity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyPermissionAddActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyPermissionModifyActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MySceneActivity
import com.welvarix.hyzn.intelligent_office.view.fragment.MyFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The My tab, messages, the manual, permissions and ganged control. */
class MyTabTest : AppTest() {

    // ---- helpers (screens as a user sees them)

    /** the row that shows [text], once the list has laid it out (scrolling through the list) */
    private fun RecyclerView.row(text: String): View {
        // Each pass of idleUntil searches the current children. If none matches, it scrolls to the
        // next position, wrapping round the item count, so over repeated passes every item is laid
        // out once. While the adapter is empty it only waits; a partial text match is enough.
        var found: View? = null
        var next = 0
        idleUntil {
            found = (0 until childCount).map { getChildAt(it) }.firstOrNull { v -> texts(v).any { it.contains(text) } }
            val count = adapter?.itemCount ?: 0
            if (found == null && count > 0) scrollToPosition(next++ % count)
            found != null
        }
        return found!!
    }

    /**
     * No scrolling or waiting, only the rows laid out now, which suits checks that must fail when
     * a row is absent.
     */
    private fun RecyclerView.shows(text: String) = (0 until childCount).any { i -> texts(getChildAt(i)).any { it.contains(text) } }

    /** the popup the screen opened last */
    private fun popup(): View = shadowOf(app).latestPopupWindow.contentView

    /**
     * performClick returns false when the view has no click listener, so a click that reaches
     * nothing fails the test.
     */
    private fun View.click(id: Int) = assertTrue(findViewById<View>(id).performClick())

    /** an invitation (pending) of the demo user into a house of the guest's */
    private fun invitation(house: String): Authorization = state {
        val guest = userByPhone(seeded.guestPhone)!!
        // A house with that name is reused when it exists; otherwise a new one is created, owned
        // by the guest.
        val p = houses.firstOrNull { it.name == house } ?: Project(newId("house"), house, guest.id).also { houses += it }
        // Each call adds a new pending authorization for the demo phone, even when the house
        // already existed.
        Authorization(newId("auth"), p.id, seeded.phone, "我", guest.id).also { authorizations += it }
    }

    /** the guest, authorised on the demo house for its meeting room and agreed */
    private fun authorisedGuest(): Authorization = state {
        Authorization(newId("auth"), seeded.houseId, seeded.guestPhone, "访客", seeded.userId).also {
            // Status 1 is the status the message test later checks after agreeing; 2 is the one it
            // checks after refusing.
            it.status = 1
            // The guest's user id is filled in, as it would be once they agreed; the modify test
            // relies on it with !!.
            it.userId = userByPhone(seeded.guestPhone)!!.id
            it.roomIds += seeded.roomId
            authorizations += it
        }
    }

    /**
     * A second room in the demo house, so room lists have an unticked room to choose.
     */
    private fun secondRoom(): Room = state { Room(newId("room"), seeded.houseId, "经理室").also { rooms += it } }

    // ---- 1. My tab

    @Test
    fun myTabShowsTheUserAndOpensEachEntry() {
        loggedIn()
        invitation("访客办公室")
        val controller = launch(MainActivity::class.java)
        val main = controller.get()
        // Waits until the main screen has stored the role 2 preference before opening the My tab.
        idleUntil { prefs().getInt("projectRole", 0) == 2 }
        main.click(R.id.my)
        var my: MyFragment? = null
        // The My fragment exists only after the tab click, so both the fragment and its view are
        // polled.
        idleUntil { my = main.supportFragmentManager.fragments.filterIsInstance<MyFragment>().firstOrNull(); my?.view != null }
        val view = my!!.requireView()
        // the name comes from wx/wxInfo; the pending invitation puts the badge on 我的消息
        idleUntil { view.findViewById<TextView>(R.id.name).text.toString() == "演示用户" }
        // Index 2 of compoundDrawables is the right-hand drawable, which carries the badge.
        idleUntil { view.findViewById<TextView>(R.id.message2).compoundDrawables[2] != null }
        assertTrue(state { requests.any { it.startsWith("POST /tablet/wx/wxInfo") } })
        // the owner (role 2) manages the house; the demo house (type 5) has no controller entry
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.management).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.controller).visibility)
        assertEquals(View.GONE, view.findViewById<View>(R.id.repair_order).visibility)

        // Drains the intents started so far, so each opens() call sees only the screen its own
        // click started.
        while (nextStarted() != null) Unit
        fun opens(id: Int, cls: Class<*>): Intent {
            view.click(id)
            val next = nextStarted()!!
            assertEquals(cls.name, next.component!!.className)
            return next
        }
        opens(R.id.house, MyHouseActivity::class.java)
        opens(R.id.authority, MyPermissionActivity::class.java)
        opens(R.id.equipment, MyEquipmentActivity::class.java)
        opens(R.id.model, MySceneActivity::class.java)
        opens(R.id.controller_panel, MyControllerPanelActivity::class.java)
        opens(R.id.ganged_control, MyGangedControlActivity::class.java)
        opens(R.id.message, MyMessageActivity::class.java)
        opens(R.id.manual, MyManualActivity::class.java)
        opens(R.id.change_password, ChangePasswordActivity::class.java)
        val protocol = opens(R.id.protocol, WebActivity::class.java)
        assertEquals("${backend.baseUrl}/html/yhfwxy.html", protocol.getStringExtra("url"))
        assertEquals("用户协议", protocol.getStringExtra("name"))
        val privacy = opens(R.id.privacy, WebActivity::class.java)
        assertEquals("${backend.baseUrl}/html/yszc.html", privacy.getStringExtra("url"))
        assertEquals("隐私政策", privacy.getStringExtra("name"))

        view.click(R.id.versions)
        settle(200)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(texts(dialog.window!!.decorView).contains("版本号:1.0"))
        // the dialog the system brings back with the screen keeps its text
        controller.recreate()
        settle(200)
        // The earlier dialog object is excluded, so only the restored dialog is checked.
        assertTrue(texts(ShadowDialog.getShownDialogs().last { it !== dialog && it.isShowing && it is AlertDialog }.window!!.decorView).contains("版本号:1.0"))
    }

    private fun main(): MainActivity {
        loggedIn()
        return startMain().get()
    }

    @Test
    fun withNoInvitationPendingTheMyTabKeepsItsMessagesRow() {
        val main = main()
        main.click(R.id.my)
        quiet()
        val my = main.supportFragmentManager.fragments.filterIsInstance<MyFragment>().single()
        assertEquals(View.VISIBLE, my.requireView().findViewById<View>(R.id.message).visibility)
    }

    @Test
    fun aReplyAfterTheMyTabWasLeftShowsNoError() {
        // With isJK 0 the house has no monitoring tab, which is what makes the next click go to
        // home.
        state { houses.first { it.id == seeded.houseId }.isJK = 0 }   // no monitoring tab beside the My tab
        val main = main()
        // 我的, then 首页 at once: the My tab's replies come after its view is gone
        main.click(R.id.my)
        val my = main.supportFragmentManager.fragments.filterIsInstance<MyFragment>().single()
        main.click(R.id.home)
        // The My tab's view is gone before its replies arrive, and quiet() then lets them come in.
        assertNull(my.view)
        quiet()
        assertNotEquals("数据异常", toast())
    }

    // ---- 5. messages

    @Test
    fun messagesListInvitationsAndAgreeOrRefuse() {
        loggedIn()
        // eleven invitations: the list asks for up to 100 at once, the stand-in pages by 10 otherwise
        val first = invitation("访客办公室")
        // Nine more invitations between the first and the last make eleven in all.
        repeat(9) { invitation("分部$it") }
        val last = invitation("访客仓库")
        val screen = launch(MyMessageActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView6)
        // All eleven must arrive in one load, so the list does not stop at a page of ten.
        idleUntil { list.adapter!!.itemCount == 11 }
        assertEquals(View.GONE, screen.findViewById<View>(R.id.relativeLayout3).visibility)
        // newest first: who invited, to which house, pending
        val top = list.row("访客仓库")
        assertTrue(texts(top).containsAll(listOf("访客邀请您加入“访客仓库”", "访客", "待处理")))

        // Tapping the top row asks whether to join that house, naming it in the tips text.
        top.performClick()
        assertEquals("你是否同意添加“访客仓库”", popup().findViewById<TextView>(R.id.tips).text.toString())
        popup().click(R.id.save_rb)
        awaitToast("已同意")
        // Agreeing sets status 1 and links the invitation to the demo user.
        state { assertEquals(1, last.status); assertEquals(seeded.userId, last.userId) }

        list.row("访客办公室").performClick()
        popup().click(R.id.cancel_rb)
        awaitToast("已拒绝")
        // Refusing sets status 2 on the first invitation.
        state { assertEquals(2, first.status) }

        // an invitation already answered: the server refuses and the screen says so
        list.row("访客仓库").performClick()
        popup().click(R.id.save_rb)
        awaitToast("该邀请已处理")
        state { assertEquals(1, last.status) }
    }

    // ---- 6. manual

    @Test
    fun manualLoadsItsPageRefreshesAndGoesBackThroughHistory() {
        val controller = launch(MyManualActivity::class.java)
        val screen = controller.get()
        val web = shadowOf(screen.findViewById<WebView>(R.id.webView))
        // The manual's address is fixed, and the screen loads it with JavaScript on.
        val page = "http://manual-host.example/html/appManual/index.html"
        assertEquals(page, web.lastLoadedUrl)
        assertTrue(screen.findViewById<WebView>(R.id.webView).settings.javaScriptEnabled)
        settle(100)
        // the page's end closes the loading dialog
        assertNotNull(screen.supportFragmentManager.findFragmentByTag("ProgressFragment"))
        // The test calls onPageFinished on the screen's own client, as the WebView does once the
        // page ends.
        web.webViewClient.onPageFinished(screen.findViewById(R.id.webView), page)
        settle(100)
        assertNull(screen.supportFragmentManager.findFragmentByTag("ProgressFragment"))

        // refresh loads the page again
        screen.click(R.id.toolbar_right)
        // Refresh loads the same address again, and the loading dialog comes back.
        assertEquals(page, web.lastLoadedUrl)
        settle(100)
        assertNotNull(screen.supportFragmentManager.findFragmentByTag("ProgressFragment"))

        // back walks the page history first, then leaves
        web.pushEntryToHistory(page)
        // Two history entries, so the first back press is spent inside the page.
        web.pushEntryToHistory("$page#chapter3")
        // With history behind it, back calls goBack once and leaves the screen open; the second
        // press finishes it.
        screen.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertFalse(screen.isFinishing)
        screen.onBackPressed()
        assertTrue(screen.isFinishing)
    }
    // ---- 4. permissions

    @Test
    fun permissionsListRenameEditAndDelete() {
        loggedIn()
        val guest = authorisedGuest()
        val office = secondRoom()
        val screen = launch(MyPermissionActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView7)
        assertTrue(texts(list.row("访客")).contains(seeded.guestPhone))

        // rename: the popup starts with the name; an empty one is refused by the server
        list.row("访客").click(R.id.item_permission_compile)
        val name = popup().findViewById<EditText>(R.id.msg)
        assertEquals("访客", name.text.toString())
        // A single space is still sent, and the server refuses it with the empty-name toast.
        name.setText(" ")
        popup().click(R.id.save_rb)
        awaitToast("名称不能为空")
        list.row("访客").click(R.id.item_permission_compile)
        popup().findViewById<EditText>(R.id.msg).setText("访客甲")
        popup().click(R.id.save_rb)
        awaitToast("修改成功")
        // Waits until the renamed row appears in the list.
        list.row("访客甲")
        state { assertEquals("访客甲", guest.name) }

        // a tap edits the user: phone fixed, their room ticked; add the second room
        list.row("访客甲").click(R.id.item_permission_content)
        val edit = follow(nextStarted()!!, MyPermissionAdd2Activity::class.java).get()
        assertEquals("访客甲", edit.text(R.id.name))
        assertEquals(seeded.guestPhone, edit.text(R.id.phone))
        // When editing an existing user, the phone field is not focusable, so it cannot be
        // changed.
        assertFalse(edit.findViewById<View>(R.id.phone).isFocusable)
        val rooms = edit.findViewById<RecyclerView>(R.id.recyclerview8)
        // Waits until the second room is listed before reading which chips are ticked.
        idleUntil { rooms.shows("经理室") }
        assertTrue(chipSelected(rooms.row("会议室")))
        assertFalse(chipSelected(rooms.row("经理室")))
        // Ticking the second room adds it to the rooms already granted; saving stores both and
        // closes the screen.
        rooms.row("经理室").performClick()
        edit.click(R.id.preserve)
        awaitToast("保存成功")
        assertTrue(edit.isFinishing)
        state { assertEquals(setOf(seeded.roomId, office.id), guest.roomIds.toSet()) }

        list.row("访客甲").click(R.id.item_permission_delete)
        assertEquals("确定要删除吗？", popup().findViewById<TextView>(R.id.tips).text.toString())
        // Confirming the delete removes the authorization from state, and its row then leaves the
        // list.
        popup().click(R.id.save_rb)
        awaitToast("删除成功")
        state { assertFalse(authorizations.contains(guest)) }
        idleUntil { !list.shows("访客甲") }
    }

    private fun chipSelected(chip: View) =
        chip.findViewById<TextView>(R.id.item_area_chip_name).currentTextColor == android.graphics.Color.WHITE

    @Test
    fun addAUserWithTheirRooms() {
        loggedIn()
        val office = secondRoom()
        val screen = launch(MyPermissionActivity::class.java).get()
        screen.click(R.id.linearLayout3)
        val add = follow(nextStarted()!!, MyPermissionAdd2Activity::class.java).get()
        assertEquals("演示办公室", add.text(R.id.project_name))
        val rooms = add.findViewById<RecyclerView>(R.id.recyclerview8)
        // Waits for the room list to load before the validation checks start.
        rooms.row("经理室")
        add.click(R.id.preserve)
        // The checks run in a fixed order, phone, then name, then rooms, with one toast per
        // missing field.
        assertEquals("请输入您的手机号！", toast())
        add.type(R.id.phone, "13700000000")
        add.click(R.id.preserve)
        assertEquals("请输入授权人姓名！", toast())
        add.type(R.id.name, "新同事")
        add.click(R.id.preserve)
        assertEquals("请选择授权区域", toast())
        // select all ticks every room
        add.click(R.id.all)
        settle(100)
        assertTrue(chipSelected(rooms.row("会议室")) && chipSelected(rooms.row("经理室")))
        add.click(R.id.preserve)
        awaitToast("保存成功")
        assertTrue(add.isFinishing)
        state {
            val a = authorizations.single { it.phone == "13700000000" }
            assertEquals("新同事", a.name)
            // A new authorization starts at status 0, pending until the invited user answers.
            assertEquals(0, a.status)
            assertEquals(setOf(seeded.roomId, office.id), a.roomIds.toSet())
        }
    }

    @Test
    fun olderAddFormAuthorisesAPhone() {
        loggedIn()
        val add = launch(MyPermissionAddActivity::class.java).get()
        add.click(R.id.preserve)
        assertEquals("请输入您的手机号！", toast())
        add.type(R.id.phone, seeded.phone)
        add.type(R.id.name, "新同事")
        add.click(R.id.preserve)
        // Authorising the logged-in user's own phone is refused by the server.
        awaitToast("不能授权给自己")
        add.type(R.id.phone, "13700000000")
        add.click(R.id.preserve)
        // With a different phone, saving succeeds and stores the typed name.
        awaitToast("保存成功")
        state { assertEquals("新同事", authorizations.single { it.phone == "13700000000" }.name) }
    }

    @Test
    fun modifyTheRoomsOfAnAuthorisedUser() {
        loggedIn()
        val guest = authorisedGuest()
        val office = secondRoom()
        // The guest's userId was set by authorisedGuest, so !! holds here.
        val intent = Intent(app, MyPermissionModifyActivity::class.java).putExtra("userId", guest.userId!!)
            .putExtra("name", "访客").putExtra("phonenumber", seeded.guestPhone)
        val screen = launch(MyPermissionModifyActivity::class.java, intent).get()
        assertEquals("访客", screen.text(R.id.name))
        assertEquals(seeded.guestPhone, screen.text(R.id.phone))
        assertEquals("演示办公室", screen.text(R.id.project_name))
        val rooms = screen.findViewById<RecyclerView>(R.id.recyclerview8)
        // the rooms of the house, the user's own ticked (regionalUser/queryUserRegional)
        idleUntil { rooms.shows("经理室") && chipSelected(rooms.row("会议室")) }
        assertFalse(chipSelected(rooms.row("经理室")))
        // Ticking the second room and unticking the first leaves exactly the second room, and
        // saving sends only that.
        rooms.row("经理室").performClick()
        rooms.row("会议室").performClick()
        screen.click(R.id.preserve)
        awaitToast("保存成功")
        state { assertEquals(listOf(office.id), guest.roomIds) }
    }

    // ---- 3. ganged control

    @Test
    fun gangedControlSetsTheThresholdsOfARoom() {
        loggedIn()
        val screen = launch(MyGangedControlActivity::class.java).get()
        val group = screen.findViewById<RecyclerView>(R.id.recyclerView8).row("会议室")
        // one room with air conditioning, floor heating and fresh air; defaults until set
        assertEquals("3", screen.text(R.id.all))
        fun field(id: Int) = group.findViewById<EditText>(id)
        fun enter(id: Int, value: String) = field(id).run { requestFocus(); setText(value) }
        // Defaults until set, in field order: air conditioning start and stop, heating stop and
        // start, fresh air start and stop.
        assertEquals(listOf("28", "18", "15", "20", "700", "450"), listOf(R.id.big_conditioner, R.id.small_conditioner,
            R.id.small_heating, R.id.big_heating, R.id.big_xinfen, R.id.small_xinfen).map { field(it).text.toString() })

        // air conditioning on: its start must not be below its stop; nothing is sent
        group.click(R.id.img_conditioner)
        enter(R.id.big_conditioner, "16")
        screen.click(R.id.toolbar_right)
        assertEquals("空调的开启要比关闭大或者一样哦！", toast())
        assertFalse(state { requests.any { it.contains("regionalSwitchCondition/save") } })

        // A start of 27 over a stop of 20 passes, and fresh air is switched on with its default
        // thresholds.
        enter(R.id.big_conditioner, "27")
        enter(R.id.small_conditioner, "20")
        group.click(R.id.img_xinfen)
        screen.click(R.id.toolbar_right)
        awaitToast("保存成功")
        assertTrue(screen.isFinishing)
        state {
            val c = conditions.filter { it.regionId == seeded.roomId }.associateBy { it.typeRecognition }
            // Conditions are keyed by typeRecognition: 103 carries the air conditioning values and
            // 101 the fresh air values, each with status 1.
            assertEquals(listOf(27, 20, 1), c["103"]!!.run { listOf(startTem, closeTem, status) })
            assertEquals(listOf(700, 450, 1), c["101"]!!.run { listOf(startTem, closeTem, status) })
            // No condition is saved under 114, which was never switched on.
            assertNull(c["114"])
        }

        // the saved thresholds come back
        val again = launch(MyGangedControlActivity::class.java).get().findViewById<RecyclerView>(R.id.recyclerView8).row("会议室")
        assertEquals("27", again.findViewById<EditText>(R.id.big_conditioner).text.toString())
        assertEquals("20", again.findViewById<EditText>(R.id.small_conditioner).text.toString())
    }
}
