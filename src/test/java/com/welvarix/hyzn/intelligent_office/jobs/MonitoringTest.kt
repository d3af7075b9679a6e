/*
 * Tests for the monitoring tab and the detectors screen against the shared backend state, which is
 * always changed or read under its lock. The monitoring test seeds a second camera in the seeded
 * room and a camera in a new area. It then checks that each area lists its cameras, that tapping a
 * row starts or stops that row's player, and that playing streams are kept alive by periodic
 * refresh requests. Those requests must stop once the tab is left. The detectors test reads a
 * room's readings and sees a changed value after a refresh.
 */
package com.welvarix.hyzn.intelligent_office.jobs

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import cn.nodemedia.NodePlayerView
import com.welvarix.hyzn.intelligent_office.AppTest
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.view.activity.DetectorActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.fragment.HomeFragment
import com.welvarix.hyzn.intelligent_office.view.fragment.MonitoringFragment
import backend.Room
import backend.setReading
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The monitoring tab with its video views, and the detectors screen. */
class MonitoringTest : AppTest() {

    private fun main(): MainActivity {
        loggedIn()
        return startMain().get()
    }

    /**
     * findViewByPosition gives null for a row not laid out; the assertion relies on the earlier
     * waits having laid out every row.
     */
    private fun RecyclerView.row(i: Int): View = layoutManager!!.findViewByPosition(i)!!

    @Test
    fun monitoringTabPlaysAndStopsEachCameraOfTheChosenArea() {
        val (second, lobbyCamera) = synchronized(backend.state) {
            val s = backend.state
            // A 300 ms heartbeat makes the refresh requests appear within a short test wait.
            s.rtspHeartMillis = 300
            val lobby = Room(s.newId("room"), seeded.houseId, "前台").also { s.rooms += it }
            // The row shows the camera's remarks rather than its name, as the expected "前门摄像头"
            // below shows; the block returns the two cameras as a pair.
            s.newEquipment(seeded.houseId, seeded.roomId, "摄像头2", 108).apply { remarks = "前门摄像头" } to
                s.newEquipment(seeded.houseId, lobby.id, "前台摄像头", 108)
        }
        val main = main()
        main.click(R.id.monitoring)
        val page = main.page<MonitoringFragment>()
        val videos = page.findViewById<RecyclerView>(R.id.recyclerView3)
        // Both conditions are needed: the adapter count alone does not mean the rows are laid out
        // for row() to find.
        idleUntil { videos.adapter?.itemCount == 2 && videos.childCount == 2 }
        quiet()   // the tab loads twice (resumed and shown)
        val areas = page.findViewById<RecyclerView>(R.id.recyclerView2)
        assertEquals(listOf("会议室", "前台"), texts(areas))
        assertEquals(listOf("会议室摄像头", "前门摄像头"), texts(videos))

        fun player(i: Int) = videos.row(i).findViewById<NodePlayerView>(R.id.video).player
        // tap the second camera, then the first: each view gets its camera's stream and plays
        videos.row(1).performClick()
        idleUntil { player(1)?.isPlaying == true }
        // The stream URL ends with the camera's equipment id followed by /0.
        assertEquals("rtsp://127.0.0.1:8554/live/${second.id}/0", player(1)!!.inputUrl)
        assertEquals(View.GONE, videos.row(1).findViewById<View>(R.id.stop1).visibility)
        videos.row(0).performClick()
        idleUntil { player(0)?.isPlaying == true }
        assertEquals("rtsp://127.0.0.1:8554/live/${seeded.equipment[108]}/0", player(0)!!.inputUrl)
        // tap the second again: it stops, the first plays on
        videos.row(1).performClick()
        // Tapping a playing row stops only that player and shows its stop1 overlay; the other
        // keeps playing.
        assertFalse(player(1)!!.isPlaying)
        assertEquals(View.VISIBLE, videos.row(1).findViewById<View>(R.id.stop1).visibility)
        assertTrue(player(0)!!.isPlaying)
        // the played streams are kept alive at the interval the server gave
        idleUntil { synchronized(backend.state) { backend.state.requests.any { "rtsp/updateTimeByWiid" in it } } }

        // another area: what played stops, and its cameras are listed
        val playing = player(0)!!
        // Switching area must both stop and release the player that was playing, before the new
        // camera list arrives.
        areas.row(1).performClick()
        assertFalse(playing.isPlaying)
        assertTrue(playing.isReleased)
        idleUntil { texts(videos) == listOf("前台摄像头") }
        videos.row(0).performClick()
        idleUntil { player(0)?.isPlaying == true }
        assertEquals("rtsp://127.0.0.1:8554/live/${lobbyCamera.id}/0", player(0)!!.inputUrl)

        // leaving the tab stops the streams and their refresh
        main.click(R.id.home)
        quiet()
        fun refreshes() = synchronized(backend.state) { backend.state.requests.count { "rtsp/updateTimeByWiid" in it } }
        // With no stream playing, no refresh is sent during one simulated second, so the count
        // stays equal.
        val before = refreshes()
        settle(1000)
        assertEquals(before, refreshes())
    }

    @Test
    fun detectorsScreenShowsEachRoomsReadingsAndRefreshes() {
        val main = main()
        main.page<HomeFragment>().findViewById<View>(R.id.ll3).performClick()
        val screen = follow(awaitStarted(), DetectorActivity::class.java).get()
        val list = screen.findViewById<RecyclerView>(R.id.recyclerView7)
        idleUntil { list.childCount == 1 }
        // Blank texts are dropped, and the first seven are the room, the detector, its online
        // state and four readings with their units.
        assertEquals(listOf("会议室", "环境探测器", "在线", "25℃", "45(%rh)", "600(ppm)", "300(lux)"), texts(list).filter { it.isNotBlank() }.take(7))

        // The new CO2 value is shown only after the toolbar refresh asks for the readings again.
        synchronized(backend.state) { backend.state.setReading(seeded.roomId, "CO2", "1200") }
        screen.click(R.id.toolbar_right)
        idleUntil { "1200(ppm)" in texts(list) }
    }
}
