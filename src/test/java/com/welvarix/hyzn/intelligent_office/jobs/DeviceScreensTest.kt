/*
 * Opens each device control screen from the Home grid, then checks the commands it sends, the
 * values stored in backend.state and how the screen reacts to pushes. start reproduces Android's
 * activity order (main pauses, the device screen resumes, main stops) and records every
 * ActivityController in opened, so the @After hook destroys them newest first. Tests read and
 * change backend.state only while holding its monitor. atDevice goes through Devices.control, so a
 * change is both stored and pushed as if the device had made it. Images are checked by comparing
 * the centre pixel of the drawn drawable with the centre pixel of the decoded mipmap resource.
 */
package com.welvarix.hyzn.intelligent_office.jobs

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.RadioButton
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import backend.Devices
import backend.setOnline
import backend.setReading
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.welvarix.hyzn.cengtry_ipad.http.HttpUrl
import com.welvarix.hyzn.intelligent_office.AppTest
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.CurtainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.DoorActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.FloorHeatingActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.KonTiaoActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.LampActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.ViewingScreenActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.XinFenActivity
import com.welvarix.hyzn.intelligent_office.view.activity.type.YinXiangActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast

/**
 * The eight device screens, each opened from its tile in the Home tab's equipment-type grid with the
 * main screen stopped underneath (it forwards the screen's subscription and the stand-in's pushes).
 * Each test sends commands from the screen, checks the reply and the stored state, and then lets
 * the stand-in push a change made at the device, which the open screen shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DeviceScreensTest : AppTest() {
    /**
     * Filled in launch order: the main screen first, then the device screen (or the login screen).
     */
    private val opened = mutableListOf<ActivityController<*>>()

    @After
    fun closeScreens() {
        // runCatching lets a failing destroy pass, so every controller still gets destroyed.
        opened.reversed().forEach { runCatching { it.destroy() } }
    }

    /** taps the Home tile [tile] (after [before]) and starts the screen it opens over the main screen */
    private fun <T : Activity> start(tile: String, cls: Class<T>, before: () -> Unit = {}): T {
        loggedIn()
        val main = launch(MainActivity::class.java).also { opened += it }
        // A lambda, so each call finds the grid again in the live view hierarchy. The wait below
        // needs at least one tile to be laid out.
        val grid = { main.get().findViewById<RecyclerView>(R.id.recyclerView) }
        idleUntil { (grid()?.childCount ?: 0) > 0 }
        before()
        // first throws if no tile shows the text, and performClick must report a handled click.
        assertTrue((0 until grid().childCount).map { grid().getChildAt(it) }.first { tile in texts(it) }.performClick())
        val intent = awaitStarted()
        // Android's order: the main screen pauses, the screen is created, resumed and subscribes, then
        // the main screen stops underneath (its onStop sends an empty text)
        main.pause()
        // quiet() lets the new screen subscribe before main.stop(). awaitEmptyText then consumes
        // the empty text sent from main's onStop before the test goes on.
        return follow(intent, cls).also { opened += it }.get().also { quiet(); main.stop(); awaitEmptyText() }
    }

    /** [start]s the screen and waits until it lists and subscribes [ids] */
    private fun <T : Activity> open(tile: String, cls: Class<T>, vararg ids: String): T =
        start(tile, cls).also {
            assertEquals(tile, it.text(R.id.toolbar_title))
            // Compares sets, so order is ignored. The wait ends only when the subscribed ids match
            // exactly, with none extra and none missing.
            idleUntil { subscribed() == ids.toSet() }
        }

    /**
     * Reads the subscription list stored under "six" for the client registered as HttpUrl.URL_ID.
     * The result is null until that client exists.
     */
    private fun subscribed() = backend.state.hub.client(HttpUrl.URL_ID)?.subs?.get("six")

    /**
     * getValue throws for an unknown key. It returns the seeded id string, which the tests pass
     * straight to value and atDevice.
     */
    private fun eq(code: Int) = seeded.equipment.getValue(code)

    /**
     * The !! fails if the equipment was removed. Values are strings, so numbers are compared as
     * text, such as "27".
     */
    private fun value(id: String, key: String) = synchronized(backend.state) { backend.state.eq(id)!!.values[key] }

    /** a change made at the device itself: the stand-in stores it and pushes it to subscribers */
    private fun atDevice(id: String, param: String) =
        synchronized(backend.state) { Devices.control(backend.state, backend.state.eq(id)!!, param) }

    /**
     * Adds equipment to the seeded room, so the screens list it next to the seeded device with the
     * same typeRecognition.
     */
    private fun add(name: String, typeRecognition: Int) = synchronized(backend.state) {
        backend.state.newEquipment(seeded.houseId, seeded.roomId, name, typeRecognition)
    }

    /**
     * position counts the laid-out children of the device list, with 0 being the first one shown.
     */
    private fun Activity.pick(position: Int) =
        assertTrue(findViewById<RecyclerView>(R.id.recyclerView5).getChildAt(position).performClick())

    private fun Activity.choose(id: Int) = findViewById<RadioButton>(id).performClick()

    private fun Activity.checked(id: Int) = findViewById<RadioButton>(id).isChecked

    /** a user's drag of the seek bar to [progress] and release */
    private fun Activity.drag(id: Int, progress: Int) {
        val bar = findViewById<SeekBar>(id)
        // The listener calls come in the order a finger produces them, and onProgressChanged gets
        // fromUser true so the screen handles it as the user's drag.
        val listener = shadowOf(bar).onSeekBarChangeListener
        listener.onStartTrackingTouch(bar)
        bar.progress = progress
        listener.onProgressChanged(bar, progress, true)
        listener.onStopTrackingTouch(bar)
    }

    /** the colour an image view shows (the placeholders are solid) */
    private fun Activity.shown(id: Int): Int? {
        // Draws the drawable into an 8x8 bitmap and samples the centre pixel at (4, 4). It returns
        // null when the view shows no drawable.
        val d = findViewById<ImageView>(id).drawable ?: return null
        val b = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, 8, 8)
        d.draw(Canvas(b))
        return b.getPixel(4, 4)
    }

    /**
     * The resource's centre pixel stands for its whole colour, so it can be compared with what
     * shown() samples.
     */
    private fun colour(res: Int) = BitmapFactory.decodeResource(app.resources, res).let { it.getPixel(it.width / 2, it.height / 2) }

    @Test
    fun lampSwitchesAndDimsTheRoomsLights() {
        val dimmer = add("调光灯", 107)
        val lamp = eq(105)
        // The wait needs exactly the seeded lamp and the added dimmer to be subscribed.
        val a = open("智能灯", LampActivity::class.java, lamp, dimmer.id)
        assertEquals("会议室", texts(a.findViewById(R.id.recyclerView4)).single())
        assertEquals(listOf("吊灯", "调光灯"), texts(a.findViewById(R.id.recyclerView5)))
        assertEquals("关", a.text(R.id.type))

        a.click(R.id.img)
        idleUntil { value(lamp, "value") == "1" && toast() == "操作成功" }
        assertEquals("开", a.text(R.id.type))
        idleUntil { a.shown(R.id.img_lamp) == colour(R.mipmap.img_lamp_yes) }

        // the dimmable lamp shows its brightness; a drag sets it and the pushed state relabels it
        a.pick(1)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll3).visibility)
        assertEquals("亮度0%", a.text(R.id.luminance))
        // A drag to 40 stores "40", and the label follows once the stored state is pushed back.
        a.drag(R.id.seekBar, 40)
        idleUntil { a.text(R.id.luminance) == "亮度40%" }
        assertEquals("40", value(dimmer.id, "value"))
        assertEquals("开", a.text(R.id.type))

        // A push of 70 from the device updates both the label and the slider's progress.
        atDevice(dimmer.id, """{"value":70}""")
        idleUntil { a.text(R.id.luminance) == "亮度70%" }
        assertEquals(70, a.findViewById<SeekBar>(R.id.seekBar).progress)

        // a touch released without a drag keeps the brightness
        val bar = a.findViewById<SeekBar>(R.id.seekBar)
        // Starts and stops tracking with no onProgressChanged in between. After the idle wait, the
        // stored brightness is still "70".
        shadowOf(bar).onSeekBarChangeListener.run { onStartTrackingTouch(bar); onStopTrackingTouch(bar) }
        quiet()
        assertEquals("70", value(dimmer.id, "value"))
    }

    @Test
    fun curtainOpensToPresetsStopsAndTurnsTheBlind() {
        val curtain = eq(106)
        val a = open("窗帘", CurtainActivity::class.java, curtain)
        idleUntil { a.checked(R.id.off) }
        assertEquals("关", a.text(R.id.type))

        a.click(R.id.button)
        idleUntil { value(curtain, "position") == "100" && a.checked(R.id.open) }
        // the shown opening comes back from the push (0 = fully open on this slider)
        assertEquals("0%", a.text(R.id.value))
        assertEquals("开", a.text(R.id.type))

        // half stores position 50 and sixty stores angle 60. stop records subcmd 2 with value 0 as
        // the last command and leaves the position at 50.
        a.click(R.id.half)
        idleUntil { value(curtain, "position") == "50" }
        a.choose(R.id.sixty)
        idleUntil { value(curtain, "angle") == "60" }
        a.click(R.id.stop)
        idleUntil { synchronized(backend.state) { backend.state.commands.last() } == """$curtain {"subcmd":2,"value":0}""" }
        assertEquals("50", value(curtain, "position"))

        // subcmd 3 with value1 sets the blade angle: 120 checks one_thirty and unchecks sixty.
        // subcmd 4 with value 0 closes the curtain, so off is checked and the type reads "关".
        atDevice(curtain, """{"subcmd":3,"value1":120}""")
        idleUntil { a.checked(R.id.one_thirty) }
        assertEquals("120°", a.text(R.id.one_thirty))
        assertFalse(a.checked(R.id.sixty))
        atDevice(curtain, """{"subcmd":4,"value":0}""")
        idleUntil { a.checked(R.id.off) && a.text(R.id.type) == "关" }
    }

    @Test
    fun curtainShowsItsOneThirdPreset() {
        val curtain = eq(106)
        // Stored before the screen opens, so the state first drawn from position 33 selects the
        // third preset.
        atDevice(curtain, """{"subcmd":4,"value":33}""")
        val a = open("窗帘", CurtainActivity::class.java, curtain)
        idleUntil { a.checked(R.id.third) }
    }

    @Test
    fun curtainShowsOnlyTheSelectedCurtainsPushes() {
        val other = add("副帘", 106)
        val curtain = eq(106)
        val a = open("窗帘", CurtainActivity::class.java, curtain, other.id)
        idleUntil { a.checked(R.id.off) }
        // The other curtain's push to 90 must not move the shown curtain. The angle push proves
        // pushes for the selected curtain arrive, and its opening still reads 100%.
        atDevice(other.id, """{"subcmd":4,"value":90}""")
        atDevice(curtain, """{"subcmd":3,"value1":60}""")
        idleUntil { a.checked(R.id.sixty) }
        assertEquals("100%", a.text(R.id.value))
    }

    @Test
    fun doubleCurtainMovesItsLinkedSecondCurtain() {
        val double = add("双轨窗帘", 113)
        val second = add("副帘", 106)
        // The link is stored in the double curtain's subIds, so all three curtains are listed and
        // subscribed.
        synchronized(backend.state) { double.subIds += second.id }
        val a = open("窗帘", CurtainActivity::class.java, eq(106), double.id, second.id)
        idleUntil { a.checked(R.id.off) }   // the first curtain's state is drawn
        a.pick(1)
        // the second curtain's state is drawn (the panel itself shows before it)
        idleUntil { a.findViewById<View>(R.id.stop2).visibility == View.VISIBLE }
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll6).visibility)

        // linked: one drag moves both curtains
        a.click(R.id.connection)
        a.drag(R.id.seekBar2, 30)
        idleUntil { value(double.id, "position") == "70" && value(second.id, "position") == "70" }

        // the second curtain alone, moved at the device, shows on the second slider
        atDevice(second.id, """{"subcmd":4,"value":20}""")
        // Position 20 shows as 80% on the second slider, and the double curtain keeps 70.
        idleUntil { a.text(R.id.value3) == "80%" }
        assertEquals("70", value(double.id, "position"))
    }

    @Test
    fun airConditioningPowerModeWindTemperatureSwingAndVentilation() {
        val air = eq(103)
        val a = open("空调", KonTiaoActivity::class.java, air)
        idleUntil { a.checked(R.id.refrigeration2) }
        assertEquals("关", a.text(R.id.type))
        assertEquals("25", a.text(R.id.nitrogen_dioxide))
        assertEquals("会议室", a.text(R.id.area_name))
        assertEquals("26", a.text(R.id.number))

        // Power on stores acPower "0". On this unit 0 is on and 1 is off, as the push of 1 at the
        // end turns the screen off.
        a.click(R.id.button)
        idleUntil { value(air, "acPower") == "0" && toast() == "操作成功" }
        assertEquals("开", a.text(R.id.type))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll3).visibility)

        // Each tap is sent on its own. up shows 27 at once, while the stored value follows.
        // heating2, stroke2, swing and aeration store mode 1, wind speed 2, swing 1 and
        // ventilation 1.
        a.choose(R.id.heating2)
        a.choose(R.id.stroke2)
        a.click(R.id.swing)
        a.click(R.id.aeration)
        a.click(R.id.up)
        assertEquals("27", a.text(R.id.number))
        idleUntil { value(air, "acTemp") == "27" }
        assertEquals(listOf("1", "2", "1", "1"), listOf("acMode", "acWindSpeed", "acSwingWind", "acVentilate").map { value(air, it) })

        atDevice(air, """{"acTemp":22}""")
        idleUntil { a.text(R.id.number) == "22" }
        // Wind speed 3 checks snorter2.
        atDevice(air, """{"acWindSpeed":3}""")
        idleUntil { a.checked(R.id.snorter2) }
        // Powering off from the device hides the controls again.
        atDevice(air, """{"acPower":1}""")
        idleUntil { a.text(R.id.type) == "关" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll3).visibility)
    }

    @Test
    fun airConditioningShowsOnlyTheSelectedUnitsPushes() {
        val other = add("空调2", 103)
        val air = eq(103)
        val a = open("空调", KonTiaoActivity::class.java, air, other.id)
        quiet()
        // The other unit's push of 18 is ignored, so the temperature shown stays 26, while the
        // selected unit's mode push is shown.
        atDevice(other.id, """{"acTemp":18}""")
        atDevice(air, """{"acMode":1}""")
        idleUntil { a.checked(R.id.heating2) }
        assertEquals("26", a.text(R.id.number))

        // a temperature tap goes to its unit even when the other is picked within the second
        a.click(R.id.up)
        a.pick(1)
        // The pending tap still reaches the first unit (27), and the second unit keeps its pushed
        // 18.
        idleUntil { value(air, "acTemp") == "27" }
        assertEquals("18", value(other.id, "acTemp"))
    }

    @Test
    fun airConditioningShowsAPushedModeWithoutTheOfflineToastOrACommand() {
        val air = eq(103)
        val a = open("空调", KonTiaoActivity::class.java, air)
        quiet()
        // Counts toasts before the push, so any toast the redraw shows would change the count.
        val shown = ShadowToast.shownToastCount()
        atDevice(air, """{"acMode":1}""")
        idleUntil { a.checked(R.id.heating2) }
        quiet()
        assertEquals(shown, ShadowToast.shownToastCount())
        // The only recorded command is the one atDevice made, so redrawing the pushed mode sent
        // nothing.
        assertEquals(listOf("""$air {"acMode":1}"""), synchronized(backend.state) { backend.state.commands.toList() })
    }

    @Test
    fun freshAirSpeedsAndTheCo2Linkage() {
        val fresh = eq(101)
        val a = open("新风", XinFenActivity::class.java, fresh)
        assertEquals("关", a.text(R.id.type))
        assertEquals("600", a.text(R.id.nitrogen_dioxide))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll_heating).visibility)

        a.click(R.id.button)
        idleUntil { value(fresh, "channel") == "1" && toast() == "操作成功" }
        assertEquals("开", a.text(R.id.type))
        val shown = ShadowToast.shownToastCount()
        a.click(R.id.three)
        // its reply's toast comes first, so it can't follow the linkage's below
        idleUntil { value(fresh, "channel") == "3" && ShadowToast.shownToastCount() > shown }

        // Switching on the automatic adjustment stores a condition for the seeded room and
        // typeRecognition "101", with status 1 and closeTem 350.
        a.click(R.id.img_heating)
        awaitToast("已开启自动调节")
        synchronized(backend.state) {
            val c = backend.state.conditions.single { it.regionId == seeded.roomId && it.typeRecognition == "101" }
            assertEquals(listOf(1, 350), listOf(c.status, c.closeTem))
        }

        // with the linkage on, a manual speed first asks whether to stop the automatic adjustment
        a.click(R.id.to)
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(texts(popup.contentView).contains("是否取消自动调节"))
        // Confirming the popup sets speed 2 and switches the condition off (status 0).
        popup.contentView.findViewById<View>(R.id.save_rb).performClick()
        idleUntil { value(fresh, "channel") == "2" }
        idleUntil { synchronized(backend.state) { backend.state.conditions.single { it.typeRecognition == "101" }.status } == 0 }

        // Channel 0 from the device reads as off on the screen.
        atDevice(fresh, """{"channel":0}""")
        idleUntil { a.text(R.id.type) == "关" }
    }

    @Test
    fun floorHeatingSwitchesAndSetsItsTargetTemperature() {
        val heating = eq(114)
        // The room reading TMP is stored before the screen opens, and the screen shows it as 18
        // next to a target of 20.
        synchronized(backend.state) { backend.state.setReading(seeded.roomId, "TMP", "18") }
        val a = open("地暖", FloorHeatingActivity::class.java, heating)
        assertEquals("关", a.text(R.id.type))
        assertEquals("18", a.text(R.id.nitrogen_dioxide))
        assertEquals("20", a.text(R.id.number))

        a.click(R.id.img)
        idleUntil { value(heating, "value") == "1" }
        assertEquals("开", a.text(R.id.type))
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.ll33).visibility)
        idleUntil { a.shown(R.id.img_lamp) == colour(R.mipmap.img_floor_heating_yse) }

        // Up, up and down from 20 show 21 at once. The stored condition for "114" then reaches
        // status 1 with closeTem 21.
        a.click(R.id.up)
        a.click(R.id.up)
        a.click(R.id.down)
        assertEquals("21", a.text(R.id.number))
        idleUntil {
            synchronized(backend.state) { backend.state.conditions.singleOrNull { it.typeRecognition == "114" } }
                ?.let { it.status == 1 && it.closeTem == 21 } == true
        }

        atDevice(heating, """{"value":0}""")
        idleUntil { a.text(R.id.type) == "关" }
        assertEquals(View.GONE, a.findViewById<View>(R.id.ll33).visibility)
    }

    @Test
    fun doorOpensAndItsGatePopupSendsTheGateCommand() {
        val door = eq(102)
        val a = open("门禁", DoorActivity::class.java, door)
        assertEquals("关", a.text(R.id.type))
        idleUntil { a.shown(R.id.img_door) == colour(R.mipmap.img_door_no) }

        a.click(R.id.button)
        idleUntil { value(door, "value") == "1" && toast() == "操作成功" }
        assertEquals("开", a.text(R.id.type))
        idleUntil { a.shown(R.id.img_door) == colour(R.mipmap.img_door_yes) }

        // A long press opens the gate popup, and confirming it stores value "2".
        assertTrue(a.findViewById<View>(R.id.button).performLongClick())
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.save_rb).performClick()
        idleUntil { value(door, "value") == "2" }

        atDevice(door, """{"value":0}""")
        idleUntil { a.text(R.id.type) == "关" && a.shown(R.id.img_door) == colour(R.mipmap.img_door_no) }
    }

    @Test
    fun viewingScreenSwitchesOnWithItsAnimation() {
        val screen = eq(109)
        val a = open("显示屏", ViewingScreenActivity::class.java, screen)
        assertEquals("关", a.text(R.id.type))

        a.click(R.id.button)
        idleUntil { value(screen, "value") == "1" && toast() == "操作成功" }
        assertEquals("开", a.text(R.id.type))
        // Switching on loads an animated GIF into the display image.
        idleUntil { a.findViewById<ImageView>(R.id.img_equipment_display).drawable is GifDrawable }

        // Switching off from the device restores the still image for the off state.
        atDevice(screen, """{"value":0}""")
        idleUntil { a.text(R.id.type) == "关" && a.shown(R.id.img_equipment_display) == colour(R.mipmap.img_equipment_display_no) }
    }

    @Test
    fun audioSwitchesOnAndOff() {
        val audio = eq(110)
        val a = open("音响", YinXiangActivity::class.java, audio)
        assertEquals("关", a.text(R.id.type))

        a.click(R.id.button)
        idleUntil { value(audio, "value") == "1" && toast() == "操作成功" }
        assertEquals("开", a.text(R.id.type))

        atDevice(audio, """{"value":0}""")
        idleUntil { a.text(R.id.type) == "关" }
    }

    @Test
    fun afterAReconnectTheScreenSubscribesAgainAndShowsItsDeviceGoingOffline() {
        val audio = eq(110)
        val a = open("音响", YinXiangActivity::class.java, audio)
        // Closing every hub connection drops the screen's subscription until the client connects
        // again.
        backend.state.hub.closeAll()
        // the service connects again a few seconds after the close; the main screen tells the screens (15)
        idleUntil(20) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); subscribed() == setOf(audio) }

        // Once the device is offline, the type reads "离线". A tap then only shows a toast, and
        // settle() lets any pending work finish before the command count is compared.
        synchronized(backend.state) { backend.state.setOnline(audio, false) }
        idleUntil { a.text(R.id.type) == "离线" }
        val sent = synchronized(backend.state) { backend.state.commands.size }
        a.click(R.id.button)
        assertEquals("设备不在线哦，亲！", toast())
        settle()
        assertEquals(sent, synchronized(backend.state) { backend.state.commands.size })
    }

    @Test
    fun anExpiredLoginLeadsFromTheScreenToTheLoginScreen() {
        // The token is removed before the tile tap, so the screen's login is no longer valid. The
        // screen starts LoginActivity and finishes itself.
        val screen = start("空调", KonTiaoActivity::class.java) {
            synchronized(backend.state) { backend.state.tokens.remove(seeded.token) }
        }
        follow(awaitStarted(), LoginActivity::class.java).also { opened += it }
        assertTrue(screen.isFinishing)
    }
}
