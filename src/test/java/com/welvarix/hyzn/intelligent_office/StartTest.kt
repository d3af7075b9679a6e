/*
 * After the launch, the permission request is answered as granted, the agreement popup is checked
 * and confirmed, and the started activity is followed to LoginActivity; show is called once for
 * each screen.
 */
package com.welvarix.hyzn.intelligent_office

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.welvarix.hyzn.intelligent_office.init.SplashsActivity
import com.welvarix.hyzn.intelligent_office.view.activity.LoginActivity
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README): App from the manifest, the backend stand-in, WebSocketService created and
 * bound (AppTest), the permissions granted as a user would, then SplashsActivity launched and
 * resumed. Prints what each screen shows and saves screenshots under target/screenshots/.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest : AppTest() {

    private fun show(name: String, activity: Activity, extra: View? = null) {
        val root = activity.window.decorView
        println("== $name: " + (texts(root) + (extra?.let { texts(it) } ?: emptyList())).joinToString(" | "))
        // Bitmap.createBitmap rejects a width or height of zero, so a window not yet measured
        // still gets a 1 by 1 bitmap.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // mkdirs creates target/screenshots on the first call; the relative path resolves against
        // the working directory of the test run.
        val file = File("target/screenshots/$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("SCREENSHOT ${file.path}")
    }

    @Test
    fun startShowsTheAgreementThenTheLoginScreen() {
        // Granted up front, so the activity's own checks find the permissions held.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        val splash = launch(SplashsActivity::class.java).get()
        // the system answers the permission request: all granted
        val asked = shadowOf(splash).lastRequestedPermission
        // Answered with the same request code and permission array the activity asked for, each
        // one marked granted.
        splash.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        val popup = shadowOf(app).latestPopupWindow
        assertTrue(popup.isShowing)
        show("splash", splash, popup.contentView)
        assertTrue(texts(popup.contentView).any { it.contains("《用户协议》") })

        popup.contentView.findViewById<View>(R.id.save_rb).performClick()
        // Confirming stores first as true in login_info and then starts the next screen, which
        // awaitStarted picks up.
        assertTrue(prefs().getBoolean("first", false))
        show("login", follow(awaitStarted(), LoginActivity::class.java).get())
    }
}
