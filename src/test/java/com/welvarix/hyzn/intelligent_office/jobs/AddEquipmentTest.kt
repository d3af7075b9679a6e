package com.welvarix.hyzn.intelligent_office.jobs

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.DhcpInfo
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.telephony.SubscriptionManager
import android.telephony.TelephonyManager
import android.text.InputType
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import backend.Room
import com.espressif.iot.esptouch2.provision.EspProvisioner
import com.huawei.hms.hmsscankit.ScanUtil
import com.welvarix.hyzn.intelligent_office.AppTest
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.ble.BleAddEquipmentActivity
import com.welvarix.hyzn.intelligent_office.esp.EspProvisioningActivity
import com.welvarix.hyzn.intelligent_office.esp.EspTouch2Activity
import com.welvarix.hyzn.intelligent_office.view.activity.AddEquipment2Activity
import com.welvarix.hyzn.intelligent_office.view.activity.AddEquipment3Activity
import com.welvarix.hyzn.intelligent_office.view.activity.AddEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.activity.EquipmentWifiActivity
import com.welvarix.hyzn.intelligent_office.view.activity.EquipmentWifiManually2Activity
import com.welvarix.hyzn.intelligent_office.view.activity.EquipmentWifiManuallyActivity
import com.welvarix.hyzn.intelligent_office.view.activity.MainActivity
import com.welvarix.hyzn.intelligent_office.view.activity.ScanCodeActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyControllerPanelEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.activity.my.MyEquipmentActivity
import com.welvarix.hyzn.intelligent_office.view.fragment.HomeFragment
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.BindException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowScanResult
import org.robolectric.shadows.ShadowWifiInfo

/**
 * Adding equipment from the Home tab — the chooser and the manual path's
 * checks, QR scan to binding, and Wi-Fi provisioning (automatic by serial, and manual) against a
 * device stand-in on loopback.
 */
class AddEquipmentTest : AppTest() {

    /**
     * A getter rather than a stored value, so each use fetches the service from app at that
     * moment; the shadow of that instance is what the tests configure.
     */
    private val wifi get() = app.getSystemService(Context.WIFI_SERVICE) as WifiManager
    private val connectivity get() = app.getSystemService(ConnectivityManager::class.java)
    /**
     * ApDevice and EspDevices add themselves on construction, and the ESP test adds its activity
     * controller; unplug() closes them in insertion order, which frees port 8080 and the UDP
     * socket for the next test.
     */
    private val cleanup = ArrayList<AutoCloseable>()

    @Before
    fun phone() {
        // the user granted location and camera, and location is on
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // Every test begins on Office, so screens that prefill the current SSID show Office unless
        // a test replaces the connection info, as the ESP test does.
        joinWifi("Office")
    }

    @After
    fun unplug() = cleanup.forEach { it.close() }

    /** the phone joined to a Wi-Fi network (the system's part); its gateway is this machine */
    private fun joinWifi(ssid: String) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).setSSID(ssid)
        shadowOf(info).setBSSID("11:22:33:44:55:66")
        shadowOf(info).setNetworkId(1)
        // The phone's own address is loopback, which the ESP-Touch screen passes on as its ip
        // extra; the ESP test checks for 127.0.0.1.
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"))
        shadowOf(wifi).setConnectionInfo(info)
        shadowOf(wifi).setDhcpInfo(DhcpInfo().apply { gateway = 0x0100007F })
        // The active network is reported as connected Wi-Fi, so checks on connectivity see Wi-Fi
        // and not mobile data.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
    }

    /** the system joins the device's access point the app requested and reports the network */
    private fun systemJoinsDeviceAp(ssid: String) {
        joinWifi(ssid)
        // By now the app must have registered exactly one network request, for the device's access
        // point; none, or a second one, fails the assertion.
        val requested = shadowOf(connectivity).networkCallbacks.toList()
        assertEquals(1, requested.size)
        // The test calls onAvailable on the app's own callback itself, with a new shadow network
        // id, as the system does once it has joined.
        requested.single().onAvailable(ShadowNetwork.newInstance(101))
    }

    /**
     * A device in pairing mode, reached at its access point's gateway on the fixed port 8080 the code
     * connects to. It reads the Wi-Fi data the app sends; when the data names a network (cmd 3 with
     * a wifiName), it tries that network and answers its mac and model, else it stays silent.
     */
    private inner class ApDevice(val mac: String, val model: String, val answers: Boolean = true) : AutoCloseable {
        /**
         * Filled on the server thread and read on the test thread, which is why it is a
         * copy-on-write list.
         */
        val received = CopyOnWriteArrayList<JSONObject>()
        /**
         * Bound in the constructor, so the port is held before the app can try to connect;
         * construction blocks while bind8080 retries.
         */
        private val server = bind8080()

        init {
            // Registered before the thread starts, so unplug() also closes the server when an
            // assertion inside use{} fails; closing twice does no harm.
            cleanup += this
            Thread {
                // The loop ends after close(): accept() throws, the empty catch swallows the
                // error, and the while test then sees isClosed.
                while (!server.isClosed) try {
                    server.accept().use { s ->
                        val buf = ByteArray(1024)
                        // One read per connection, of at most 1024 bytes; the message is parsed
                        // from whatever that read returned.
                        val n = s.getInputStream().read(buf)
                        if (n > 0) {
                            val sent = JSONObject(String(buf, 0, n))
                            received += sent
                            // For example {"cmd":3,"data":{"wifiName":"Office",...}} gets the
                            // mac/model reply. A cmd-3 message with an empty or absent wifiName
                            // gets none, and so does any message when answers is false, which is
                            // how the failure test gets its silence.
                            if (answers && sent.getInt("cmd") == 3 && sent.getJSONObject("data").optString("wifiName").isNotEmpty()) {
                                Thread.sleep(500) // it tries the network before it answers
                                s.getOutputStream().write(JSONObject().put("mac", mac).put("model", model).toString().toByteArray())
                                s.getOutputStream().flush()
                            }
                            // Drains until the app closes its side, so the device does not close
                            // the socket while the app may still be reading the reply.
                            while (s.getInputStream().read(buf) >= 0) Unit
                        }
                    }
                } catch (e: IOException) {
                }
            }.apply { isDaemon = true }.start()
        }

        /**
         * Closing the server ends the accept loop and releases 8080.
         */
        override fun close() = server.close()
    }

    /** 127.0.0.1:8080, waiting while another process on this machine holds it */
    private fun bind8080(): ServerSocket {
        // The bind is retried every 200 ms for up to two minutes; past the deadline the last
        // BindException is rethrown.
        val deadline = System.currentTimeMillis() + 120_000
        while (true) try {
            // reuseAddress lets the bind succeed while a socket from an earlier connection on the
            // port lingers in TIME_WAIT.
            return ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress("127.0.0.1", 8080)) }
        } catch (e: BindException) {
            if (System.currentTimeMillis() > deadline) throw e
            Thread.sleep(200)
        }
    }

    /**
     * Devices in ESP-Touch pairing mode, listening for the provisioner on a loopback UDP port. Each
     * hears the Wi-Fi the app sends; once it names a network, each answers its BSSID and, joined,
     * reports its mac and model to the phone that sent it, on the phone's port 8080.
     */
    private inner class EspDevices(val macModels: List<Pair<String, String>>) : AutoCloseable {
        val heard = CopyOnWriteArrayList<JSONObject>()
        /**
         * Port 0 takes any free port. Writing that port to EspProvisioner.devicePort aims the
         * provisioner's sends at this socket.
         */
        private val udp = DatagramSocket(0, InetAddress.getLoopbackAddress())

        init {
            cleanup += this
            EspProvisioner.devicePort = udp.localPort
            Thread {
                val buf = ByteArray(1024)
                // Shared across packets: the TCP reports to 8080 go out only while handling the
                // first packet that names a network. Later packets get only the BSSID answers.
                var joined = false
                while (!udp.isClosed) try {
                    val packet = DatagramPacket(buf, buf.size)
                    udp.receive(packet)
                    val sent = JSONObject(String(packet.data, 0, packet.length))
                    heard += sent
                    // A packet with an empty ssid is still recorded in heard, but it gets no
                    // answer.
                    if (sent.getString("ssid").isEmpty()) continue
                    for ((mac, model) in macModels) {
                        // The mac becomes a lowercase, colon-separated BSSID, for example
                        // A0B1C2D3E4F9 gives a0:b1:c2:d3:e4:f9.
                        val answer = JSONObject().put("bssid", mac.chunked(2).joinToString(":").lowercase()).toString().toByteArray()
                        // The answer goes back to the packet's source address, the provisioner's
                        // own socket.
                        udp.send(DatagramPacket(answer, answer.size, packet.socketAddress))
                        // If this connect is refused, the IOException skips the rest of the loop
                        // and the line that sets joined. joined stays false, so the next named
                        // packet tries the reports again.
                        if (!joined) Socket(packet.address, 8080).use {
                            it.getOutputStream().write(JSONObject().put("mac", mac).put("model", model).toString().toByteArray())
                            it.getOutputStream().flush()
                        }
                    }
                    // Set only after every device has answered and reported.
                    joined = true
                } catch (e: IOException) {
                }
            }.apply { isDaemon = true }.start()
        }

        override fun close() = udp.close()
    }

    /**
     * A BLE device advertising as [name]. When the app connects, it offers the service the code
     * names (write characteristic ff02, notify characteristic ff03 with its configuration
     * descriptor); it collects the app's 20-byte writes and, once they make the Wi-Fi JSON, notifies
     * its mac and model in frames of a header byte and 19 bytes, the last frame headed 0x06.
     */
    private inner class BleRadioDevice(val address: String, name: String, val mac: String, val model: String) {
        /**
         * Written from the shadow GATT callback and read by the test, like ApDevice.received.
         */
        val received = CopyOnWriteArrayList<JSONObject>()

        /**
         * The device is registered with the shadow adapter under its name, with an interceptor
         * that runs connected() when the app connects, and as a scan result at RSSI -50 so a scan
         * finds it.
         */
        init {
            val adapter = app.getSystemService(BluetoothManager::class.java).adapter
            val device = adapter.getRemoteDevice(address)
            shadowOf(device).setName(name)
            shadowOf(device).setGattConnectionInterceptor { gatt -> connected(gatt) }
            shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, null, -50, 0L))
        }

        private fun connected(gatt: BluetoothGatt) {
            // Expands a short id into the Bluetooth base UUID, for example ff02 gives
            // 0000ff02-0000-1000-8000-00805f9b34fb.
            fun uuid(short: String) = UUID.fromString("0000$short-0000-1000-8000-00805f9b34fb")
            val service = BluetoothGattService(uuid("00ff"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            val write = BluetoothGattCharacteristic(uuid("ff02"), BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE)
            val notify = BluetoothGattCharacteristic(uuid("ff03"), BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ)
            notify.addDescriptor(BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(write)
            service.addCharacteristic(notify)
            val gattShadow = shadowOf(gatt)
            gattShadow.addDiscoverableService(service)
            // Notification on ff03 must be allowed on the shadow, or the app's request to enable
            // notifications on it fails.
            gattShadow.allowCharacteristicNotification(notify)
            // link is the app's own callback. The wrapper below forwards every event to it and
            // adds the device's side only on characteristic writes.
            val link = gattShadow.gattCallback
            // Collects the app's write chunks until, taken together, they parse as one JSON
            // object.
            val written = ByteArrayOutputStream()
            gattShadow.setGattCallback(object : BluetoothGattCallback() {
                override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) =
                    link.onConnectionStateChange(g, status, newState)
                override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = link.onServicesDiscovered(g, status)
                override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) =
                    link.onDescriptorWrite(g, d, status)
                override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
                    // The chunk is appended, and the app is told the write completed, before the
                    // device looks at what it has so far.
                    written.write(c.value)
                    link.onCharacteristicWrite(g, c, status)
                    // Until the bytes so far parse as JSON, the device returns and waits for more.
                    // A 55-byte message sent in 20-byte writes parses only after the third write.
                    val sent = runCatching { JSONObject(written.toString("UTF-8")) }.getOrNull() ?: return
                    // Cleared after a whole message, so the next message starts from an empty
                    // buffer.
                    written.reset()
                    received += sent
                    if (sent.getInt("cmd") != 3 || sent.getJSONObject("data").optString("wifiName").isEmpty()) return
                    // The reply is cut into 19-byte parts, so each frame is 20 bytes at most with
                    // its header. A 45-byte reply gives parts of 19, 19 and 7 bytes.
                    val frames = JSONObject().put("mac", mac).put("model", model).toString().toByteArray().toList().chunked(19)
                    frames.forEachIndexed { i, part ->
                        link.onCharacteristicChanged(g, notify, byteArrayOf(if (i == frames.lastIndex) 0x06 else 0x00) + part.toByteArray())
                    }
                }
            })
            // The connection is reported only after the service and the wrapped callback are in
            // place, so the app's discovery and writes go through them.
            gattShadow.notifyConnection(address)
        }
    }

    /** the Home tab of the main screen, logged in */
    private fun home(): View {
        loggedIn()
        val main = launch(MainActivity::class.java).get()
        // Gives the Home fragment time to finish its first requests before its view is handed to
        // the test.
        settle(1500)
        return main.supportFragmentManager.fragments.filterIsInstance<HomeFragment>().first().requireView()
    }

    /** the row of a list that shows [text] */
    private fun RecyclerView.row(text: String): View {
        // Measured by hand, 1080 wide and at most 1920 tall, so the RecyclerView creates child
        // rows. Only rows laid out within that height are searched, and first() throws when none
        // shows the text.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        layout(0, 0, measuredWidth, measuredHeight)
        return (0 until childCount).map { getChildAt(it) }.first { text in texts(it) }
    }

    /**
     * Empty when no popup was opened or the latest one is no longer showing, so callers can poll
     * it inside idleUntil.
     */
    private fun popupTexts() = shadowOf(app).latestPopupWindow?.takeIf { it.isShowing }?.let { texts(it.contentView) } ?: emptyList()

    /**
     * The five progress labels in order, tv2 to tv6, compared against the numbered step texts.
     */
    private fun steps(a: Activity) = listOf(R.id.tv2, R.id.tv3, R.id.tv4, R.id.tv5, R.id.tv6).map { a.text(it) }

    @Test
    fun chooserAndManualChecksLeadToTheWifiScreen() {
        home().findViewById<View>(R.id.add).performClick()
        val chooser = follow(awaitStarted(), AddEquipment2Activity::class.java).get()
        chooser.click(R.id.scan_add)
        // Only the started intent is checked, so the chooser stays the current screen for the next
        // click.
        assertEquals(ScanCodeActivity::class.java.name, nextStarted()!!.component!!.className)
        chooser.click(R.id.smart_add)
        assertEquals(EspTouch2Activity::class.java.name, nextStarted()!!.component!!.className)
        chooser.click(R.id.ble_add)
        assertEquals("ble", nextStarted()!!.getStringExtra("type"))

        // The manufacturer is set before the guide opens, and the guide is then expected to show
        // its tv6 hint.
        ShadowBuild.setManufacturer("Xiaomi")
        chooser.click(R.id.manually_add)
        val guide = follow(awaitStarted(), AddEquipment3Activity::class.java).get()
        assertEquals(View.VISIBLE, guide.findViewById<View>(R.id.tv6).visibility)
        guide.click(R.id.next)
        // With ll22 not yet ticked, next starts nothing.
        assertNull(nextStarted())
        guide.click(R.id.ll22)
        guide.click(R.id.next)
        // Ticked, but mobile data is still off: the first check fails with a toast, and nothing
        // starts.
        assertEquals("打开移动网络", toast())
        // mobile data switched on (the system's part: the default data subscription's setting)
        val tm = app.getSystemService(TelephonyManager::class.java)
        // Data-enabled is read through the default data subscription's manager, so that id is
        // mapped to this same manager before data is switched on.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm)
        shadowOf(tm).setDataEnabled(true)
        // With data on and Wi-Fi off, the second check fails. Once Wi-Fi is back on, next opens
        // the manual Wi-Fi screen and closes the guide.
        wifi.isWifiEnabled = false
        guide.click(R.id.next)
        assertEquals("打开WIFI", toast())
        wifi.isWifiEnabled = true
        guide.click(R.id.next)
        val next = awaitStarted()
        assertEquals(EquipmentWifiManuallyActivity::class.java.name, next.component!!.className)
        assertEquals("wifi", next.getStringExtra("type"))
        assertTrue(guide.isFinishing)
    }

    @Test
    fun scannedControllerIsBoundToItsRoomAndProvisionedBySerial() {
        val sn = "SN-DEMO-PANEL-01"
        // Changed under the state's lock, the same lock the test takes each time it reads the
        // state.
        val front = synchronized(backend.state) {
            Room(backend.state.newId("room"), seeded.houseId, "前台").also { backend.state.rooms += it }
        }
        home().findViewById<View>(R.id.scan).performClick()
        // The result is set before the scan screen starts. The serial is the last |-separated
        // field, and the add screen must show it.
        ScanUtil.setNextResult("YL|YL-MB-04|2021|$sn")
        val scan = follow(awaitStarted(), ScanCodeActivity::class.java).get()
        settle(100)
        assertEquals("YL|YL-MB-04|2021|$sn", scan.text(R.id.textView3))

        val add = follow(awaitStarted(), AddEquipmentActivity::class.java).get()
        assertEquals(sn, add.text(R.id.equipment_number))
        // Waits for the save button to take its add-device label, which the screen sets once the
        // serial's lookup has answered.
        idleUntil { add.text(R.id.save) == "添加设备" }
        // save3 opens the ESP-Touch screen instead of binding.
        add.click(R.id.save3)
        assertEquals(EspTouch2Activity::class.java.name, nextStarted()!!.component!!.className)
        add.type(R.id.name, "前台面板")
        add.findViewById<RecyclerView>(R.id.recyclerview).row("前台").performClick()
        add.click(R.id.save)
        val wifiScreen = awaitStarted()
        assertEquals("绑定成功", toast())
        val panel = synchronized(backend.state) { backend.state.equipment.single { it.sn == sn } }
        // The bound record must carry the seeded house, the room picked above and the typed name.
        assertEquals(listOf(seeded.houseId, front.id, "前台面板"), listOf(panel.piid, panel.regionId, panel.name))

        // automatic provisioning by serial: the device's access point is named after it
        ApDevice("A0B1C2D3E4F5", "YL-MB-04").use { device ->
            val screen = follow(wifiScreen, EquipmentWifiActivity::class.java).get()
            assertEquals("Office", screen.text(R.id.wifi_name))
            screen.type(R.id.wifi_pass, "office-pass")
            screen.click(R.id.confirm)
            // The access point name is the prefix plus the serial's last six characters:
            // SN-DEMO-PANEL-01 gives YLSmart_NEL-01.
            systemJoinsDeviceAp("YLSmart_" + sn.takeLast(6))
            idleUntil { "WiFi信息已发送成功，请退出界面" in popupTexts() }
            // single() requires that exactly one message reached the device.
            val data = device.received.single().getJSONObject("data")
            assertEquals(listOf("Office", "office-pass", seeded.houseId), listOf(data["wifiName"], data["wifiPass"], data["product"]))
            shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.save_rb).performClick()
            val settings = awaitStarted()
            // The settings screen the popup opens is given the bound equipment's id.
            assertEquals(panel.id, settings.getStringExtra("id"))
            val panelScreen = follow(settings, MyControllerPanelEquipmentActivity::class.java).get()
            idleUntil { "通道1" in texts(panelScreen.findViewById(R.id.recyclerView7)) }
        }
        // it shows in its room
        val rooms = launch(MyEquipmentActivity::class.java).get().findViewById<RecyclerView>(R.id.recyclerView7)
        // Waits until the list holds two rows, the new room among them, before looking for its
        // device count.
        idleUntil { rooms.adapter?.itemCount == 2 }
        assertTrue("1个设备" in texts(rooms.row("前台")))
    }

    @Test
    fun aCodeOfAnotherKindOrAnUnknownSerialIsRefused() {
        loggedIn()
        // A code that is not in the device format is refused with a toast, and no screen starts.
        ScanUtil.setNextResult("https://example.invalid/not-a-device")
        launch(ScanCodeActivity::class.java)
        settle(100)
        assertEquals("不要扫其他的二维码！", toast())
        assertNull(nextStarted())

        // A serial passed in as the id extra is looked up as soon as the screen opens; an unknown
        // one gets the unregistered popup.
        launch(AddEquipmentActivity::class.java, Intent(app, AddEquipmentActivity::class.java).putExtra("id", "SN-NOT-DELIVERED"))
        idleUntil { "当前设备没有在服务器注册" in popupTexts() }

        // typed by hand: after a refused serial, the corrected one is bound and goes on to provisioning
        val add = launch(AddEquipmentActivity::class.java).get()
        val rooms = add.findViewById<RecyclerView>(R.id.recyclerview)
        // Rooms must be loaded before one can be picked, so the test waits for the first row.
        idleUntil { rooms.childCount > 0 }
        add.type(R.id.equipment_number, "SN-NOT-DELIVERED")
        add.type(R.id.name, "前台面板")
        rooms.row("会议室").performClick()
        add.click(R.id.save)
        // The same unknown serial typed by hand is refused at save time with a toast instead of a
        // popup.
        awaitToast("设备未录入")
        add.type(R.id.equipment_number, "SN-DEMO-PANEL-01")
        add.click(R.id.save)
        // After correcting the field, the same screen binds and starts the next screen with the
        // corrected serial.
        assertEquals("SN-DEMO-PANEL-01", awaitStarted().getStringExtra("id"))
    }

    @Test
    fun aControllerAlreadyInTheHouseGoesOnToProvisioningWithoutBinding() {
        loggedIn()
        // An equipment already bound in the seeded house; the screen is expected to recognise its
        // serial.
        val panel = synchronized(backend.state) { backend.state.eq(seeded.equipment[112])!! }
        val add = launch(AddEquipmentActivity::class.java, Intent(app, AddEquipmentActivity::class.java).putExtra("id", panel.sn)).get()
        idleUntil { add.text(R.id.name).isNotEmpty() }
        // A known serial fills in its name and turns the save label to next step, instead of the
        // add label.
        assertEquals(listOf(panel.name, "下一步"), listOf(add.text(R.id.name), add.text(R.id.save)))
        // hotspot provisioning names the device too
        add.click(R.id.save2)
        // The hotspot path is handed the equipment's id as regionalId.
        assertEquals(panel.id, awaitStarted().getStringExtra("regionalId"))
        add.click(R.id.save)
        val next = awaitStarted()
        assertEquals(EquipmentWifiActivity::class.java.name, next.component!!.className)
        assertEquals(listOf(panel.sn, panel.id), listOf(next.getStringExtra("id"), next.getStringExtra("regionalId")))
        // Moving on must send no bindProject request, since the equipment is already in the house.
        synchronized(backend.state) { assertFalse(backend.state.requests.any { it.contains("bindProject") }) }
    }

    @Test
    fun manualProvisioningSendsTheChosenWifiAndBindsTheDevice() {
        loggedIn()
        // Four scan results, two of them named Guest and one on 5180 MHz.
        shadowOf(wifi).setScanResults(listOf(
            ShadowScanResult.newInstance("Office-5G", "aa:aa:aa:aa:aa:01", "", -40, 5180),
            ShadowScanResult.newInstance("Guest", "aa:aa:aa:aa:aa:02", "", -70, 2412),
            ShadowScanResult.newInstance("Office", "aa:aa:aa:aa:aa:03", "", -50, 2437),
            ShadowScanResult.newInstance("Guest", "aa:aa:aa:aa:aa:04", "", -60, 2462)))
        val screen = launch(EquipmentWifiManuallyActivity::class.java,
            Intent(app, EquipmentWifiManuallyActivity::class.java).putExtra("type", "wifi")).get()
        assertEquals("Office", screen.text(R.id.wifi_name))
        screen.click(R.id.change_network)
        val list = shadowOf(app).latestPopupWindow.contentView.findViewById<RecyclerView>(R.id.rv_wifi_xz_list)
        list.row("Guest").performClick()
        // The picker is expected to list Office and Guest once each, with Office first and the
        // 5180 MHz network absent.
        assertEquals(listOf("Office", "Guest"), texts(list))
        assertEquals("Guest", screen.text(R.id.wifi_name))
        screen.type(R.id.wifi_pass, "guest")
        screen.click(R.id.confirm)
        // A password shorter than eight characters is refused before anything is sent.
        assertEquals("wifi密码不能少于八位", toast())
        screen.type(R.id.wifi_pass, "guest-pass-1")
        // the eye shows the password, and a second tap hides it again
        fun shown() = screen.findViewById<TextView>(R.id.wifi_pass).inputType and InputType.TYPE_MASK_VARIATION
        screen.click(R.id.see)
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, shown())
        screen.click(R.id.see)
        assertEquals(InputType.TYPE_TEXT_VARIATION_PASSWORD, shown())
        screen.click(R.id.advanced)
        // remind_me sits under the advanced options; with it ticked, the data sent is expected to
        // carry meshRole 1.
        screen.findViewById<View>(R.id.remind_me).performClick()
        screen.click(R.id.confirm)

        ApDevice("A0B1C2D3E4F6", "YL-DD-01").use { device ->
            val step2 = follow(awaitStarted(), EquipmentWifiManually2Activity::class.java).get()
            assertEquals("1:连接设备热点中...", step2.text(R.id.tv2))
            // Here the access point name ends in the mac's last four characters: A0B1C2D3E4F6
            // gives YLSmart_E4F6.
            systemJoinsDeviceAp("YLSmart_E4F6")
            idleUntil { popupTexts().any { "配网成功" in it } }
            val data = device.received.single().getJSONObject("data")
            assertEquals(listOf("Guest", "guest-pass-1", 1, seeded.houseId), listOf(data["wifiName"], data["wifiPass"], data["meshRole"], data["product"]))
            assertEquals(listOf("1:连接设备热点成功", "2:连接设备成功", "3:发送WiFi信息成功", "4:接受设备数据成功", "5:设备与项目绑定成功"), steps(step2))
            // the phone's own Wi-Fi is back and the device's network released
            assertTrue(wifi.isWifiEnabled)
            // The app must have unregistered its network request once it is done with the device's
            // network.
            assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
            val lamp = synchronized(backend.state) { backend.state.equipment.single { it.sn == "A0B1C2D3E4F6" } }
            assertEquals(listOf(seeded.houseId, 105), listOf(lamp.piid, lamp.typeRecognition))
        }
    }

    @Test
    fun provisioningFailsWhenTheDeviceDoesNotAnswerOrWifiGoesOff() {
        loggedIn()
        // With answers false, the device reads the Wi-Fi data but never replies, so step 4 times
        // out.
        ApDevice("A0B1C2D3E4F7", "YL-DD-01", answers = false).use { device ->
            val step2 = launch(EquipmentWifiManually2Activity::class.java, Intent(app, EquipmentWifiManually2Activity::class.java)
                .putExtra("wifi_name", "Office").putExtra("wifi_pass", "office-pass").putExtra("meshRole", 0))
            systemJoinsDeviceAp("YLSmart_E4F7")
            idleUntil { "配网失败，请让设备进入配网模式后重新配网" in popupTexts() }
            assertEquals("配网失败", toast())
            assertEquals("4:接受设备数据失败", step2.get().text(R.id.tv5))
            // Exactly one message arrives, so the app does not resend after the silence.
            assertEquals(1, device.received.size)
            // Nothing may be bound for a device that never reported.
            synchronized(backend.state) { assertFalse(backend.state.equipment.any { it.sn == "A0B1C2D3E4F7" }) }
            step2.destroy()
        }

        // no network found when asked for another: the user is told once
        val screen = launch(EquipmentWifiActivity::class.java, Intent(app, EquipmentWifiActivity::class.java)
            .putExtra("id", "SN-DEMO-PANEL-01").putExtra("regionalId", seeded.equipment[112])).get()
        // An empty scan list: asking for another network gives the toast and opens no picker.
        shadowOf(wifi).setScanResults(emptyList())
        screen.click(R.id.change_network)
        assertEquals("没有扫描到wifi", toast())
        // Wi-Fi switched off while the automatic provisioning screen is open: it closes
        wifi.isWifiEnabled = false
        // The flag alone is not delivered to the screen, so the state change is also broadcast
        // with the disabled state.
        app.sendBroadcast(Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED))
        settle(100)
        assertEquals("WiFi 已经关闭", toast())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun espTouchProvisionsTheDevicesThatReportBackAndBindsThem() {
        loggedIn()
        // A blank connection info has no SSID, so the screen asks the user to connect and keeps
        // confirm disabled.
        shadowOf(wifi).setConnectionInfo(ShadowWifiInfo.newInstance())
        val touch = launch(EspTouch2Activity::class.java)
        assertEquals("请先连接WiFi", touch.get().text(R.id.messageView))
        assertFalse(touch.get().findViewById<View>(R.id.confirmBtn).isEnabled)
        joinWifi("Office")
        // Pausing and resuming makes the screen read the connection again, now Office.
        touch.pause().resume()
        assertEquals(listOf("Office", "11:22:33:44:55:66"), listOf(touch.get().text(R.id.apSsidText), touch.get().text(R.id.apBssidText)))
        touch.get().type(R.id.apPasswordEdit, "office-pass")
        touch.get().click(R.id.confirmBtn)
        val next = awaitStarted()
        assertEquals("127.0.0.1", next.getStringExtra("ip"))

        // Created after the confirm, so devicePort is set before the provisioning screen starts
        // sending.
        val esp = EspDevices(listOf("A0B1C2D3E4F9" to "YL-CL-01", "A0B1C2D3E4FA" to "YL-XX-99"))
        // Waits until 8080 is free before the provisioning screen starts, since the devices report
        // to the phone on that port.
        bind8080().close()
        val result = follow(next, EspProvisioningActivity::class.java)
        // The provisioning screen is destroyed in unplug(), after the ESP devices registered
        // earlier have been closed.
        cleanup += AutoCloseable { result.destroy() }
        val stations = result.get().findViewById<RecyclerView>(R.id.recyclerView)
        idleUntil { texts(stations).count { it.startsWith("SN码") } == 2 }
        // Both devices report back, but only the first model is known; the second is listed as an
        // unknown device.
        assertEquals(setOf("SN码:A0B1C2D3E4F9的设备配网成功", "SN码:A0B1C2D3E4FA的设备是未知设备"),
            texts(stations).filter { it.startsWith("SN码") }.toSet())
        val sent = esp.heard.first()
        // The first packet heard carries the phone's Wi-Fi: SSID, BSSID and the typed password.
        assertEquals(listOf("Office", "11:22:33:44:55:66", "office-pass"), listOf(sent["ssid"], sent["bssid"], sent["password"]))
        synchronized(backend.state) {
            val curtain = backend.state.equipment.single { it.sn == "A0B1C2D3E4F9" }
            assertEquals(listOf(seeded.houseId, 106), listOf(curtain.piid, curtain.typeRecognition))
            // The device of the unknown model must not be bound.
            assertFalse(backend.state.equipment.any { it.sn == "A0B1C2D3E4FA" })
        }
    }

    @Test
    fun bleProvisioningWritesTheWifiToTheDeviceAndBindsIt() {
        loggedIn()
        val screen = launch(EquipmentWifiManuallyActivity::class.java,
            Intent(app, EquipmentWifiManuallyActivity::class.java).putExtra("type", "ble")).get()
        screen.type(R.id.wifi_pass, "office-pass")
        screen.click(R.id.confirm)
        val intent = awaitStarted()
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter

        // Bluetooth off: the screen asks for it
        shadowOf(adapter).setEnabled(false)
        // With Bluetooth off, the check runs when the window gains focus, and the screen asks for
        // Bluetooth in a popup.
        val off = follow(intent, BleAddEquipmentActivity::class.java).windowFocusChanged(true)
        assertTrue("先把手机蓝牙打开" in popupTexts())
        off.destroy()

        shadowOf(adapter).setEnabled(true)
        // Registered before the second screen starts, so its scan finds the device advertising as
        // YLSmart_E4FB.
        val device = BleRadioDevice("A0:B1:C2:D3:E4:FB", "YLSmart_E4FB", "A0B1C2D3E4FB", "YL-XF-01")
        val ble = follow(intent, BleAddEquipmentActivity::class.java).windowFocusChanged(true)
        idleUntil(20) { popupTexts().any { "配网成功" in it } }
        assertEquals(listOf("1:找到设备蓝牙", "2:连接设备蓝牙成功", "3:发送蓝牙信息成功", "4:接受设备数据成功", "5:设备与项目绑定成功"), steps(ble.get()))
        // The JSON joined from the 20-byte writes must hold the Wi-Fi from the manual screen and
        // the seeded house.
        val data = device.received.single().getJSONObject("data")
        assertEquals(listOf("Office", "office-pass", seeded.houseId), listOf(data["wifiName"], data["wifiPass"], data["product"]))
        synchronized(backend.state) {
            val freshAir = backend.state.equipment.single { it.sn == "A0B1C2D3E4FB" }
            assertEquals(listOf(seeded.houseId, 101), listOf(freshAir.piid, freshAir.typeRecognition))
        }
        ble.destroy()
    }
}
