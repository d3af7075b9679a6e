// Stand-in for the removed kotlin-android-extensions synthetic properties of layout activity_esp_provisioning:
// the views its importing files use, by id.
package kotlinx.android.synthetic.main.activity_esp_provisioning

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R

/**
 * R.id values are unique per name across the app, so same-named properties in other files read the
 * same id.
 */
val Activity.toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
val Activity.back: ImageView get() = findViewById(R.id.back)
/**
 * stopBtn and stopBtn2 are separate ids; activity_ble_add_equipment also defines stopBtn2, and
 * which one applies depends on the package an activity imports.
 */
val Activity.stopBtn: View get() = findViewById(R.id.stopBtn)
val Activity.stopBtn2: View get() = findViewById(R.id.stopBtn2)
val Activity.rl4: View get() = findViewById(R.id.rl4)
val Activity.progressView: View get() = findViewById(R.id.progressView)
val Activity.time: TextView get() = findViewById(R.id.time)
/**
 * The adapter and layout manager stay on the RecyclerView itself from one read to the next.
 */
val Activity.recyclerView: RecyclerView get() = findViewById(R.id.recyclerView)
/**
 * messageView and time are TextView, so text can be set on the returned value without a cast.
 */
val Activity.messageView: TextView get() = findViewById(R.id.messageView)
