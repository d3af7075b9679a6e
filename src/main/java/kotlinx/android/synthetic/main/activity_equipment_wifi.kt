// Stand-in for the removed kotlin-android-extensions synthetic properties of layout activity_equipment_wifi:
// the views its importing files use, by id.
package kotlinx.android.synthetic.main.activity_equipment_wifi

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.welvarix.hyzn.intelligent_office.R

/**
 * Every property here repeats its lookup on each read; state such as typed text or a checked box
 * lives in the views, not in these properties.
 */
val Activity.toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
val Activity.toolbar_right: TextView get() = findViewById(R.id.toolbar_right)
val Activity.back: ImageView get() = findViewById(R.id.back)
/**
 * Read as CheckBox, so isChecked is available without a cast.
 */
val Activity.remind_me: CheckBox get() = findViewById(R.id.remind_me)
/**
 * confirm3 and confirm are separate ids, both typed only as View.
 */
val Activity.confirm3: View get() = findViewById(R.id.confirm3)
val Activity.see: ImageView get() = findViewById(R.id.see)
/**
 * wifi_name and wifi_pass are EditText, so their text can be read or set on the returned view
 * directly.
 */
val Activity.wifi_name: EditText get() = findViewById(R.id.wifi_name)
val Activity.wifi_pass: EditText get() = findViewById(R.id.wifi_pass)
val Activity.change_network: View get() = findViewById(R.id.change_network)
val Activity.confirm: View get() = findViewById(R.id.confirm)
val Activity.advanced: View get() = findViewById(R.id.advanced)
