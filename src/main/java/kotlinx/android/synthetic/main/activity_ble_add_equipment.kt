// Stand-in for the removed kotlin-android-extensions synthetic properties of layout activity_ble_add_equipment:
// the views its importing files use, by id.
package kotlinx.android.synthetic.main.activity_ble_add_equipment

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.welvarix.hyzn.intelligent_office.R

/**
 * Looked up again on every read, so each use walks the activity's view tree.
 */
val Activity.toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
val Activity.toolbar_right: TextView get() = findViewById(R.id.toolbar_right)
/**
 * tv2 to tv6 are each read as TextView, so every one of these ids must name a TextView in the
 * current layout.
 */
val Activity.tv2: TextView get() = findViewById(R.id.tv2)
val Activity.tv3: TextView get() = findViewById(R.id.tv3)
val Activity.tv4: TextView get() = findViewById(R.id.tv4)
val Activity.tv5: TextView get() = findViewById(R.id.tv5)
val Activity.tv6: TextView get() = findViewById(R.id.tv6)
val Activity.back: ImageView get() = findViewById(R.id.back)
/**
 * Only a View, so anything beyond the View API needs a cast; activity_esp_provisioning has a
 * property with the same name.
 */
val Activity.stopBtn2: View get() = findViewById(R.id.stopBtn2)
