// Stand-in for the removed kotlin-android-extensions synthetic properties of layout activity_floor_heating:
// the views its importing files use, by id.
package kotlinx.android.synthetic.main.activity_floor_heating

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R

/**
 * Reads make sense only once the activity's content view holds this layout, since every property
 * searches whatever views the activity has at that moment.
 */
val Activity.toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.recyclerView4: RecyclerView get() = findViewById(R.id.recyclerView4)
val Activity.recyclerView5: RecyclerView get() = findViewById(R.id.recyclerView5)
val Activity.relativeLayout3: View get() = findViewById(R.id.relativeLayout3)
/**
 * img_lamp and img are both read as ImageView; activity_lamp defines the same two names with the
 * same ids.
 */
val Activity.img_lamp: ImageView get() = findViewById(R.id.img_lamp)
val Activity.img: ImageView get() = findViewById(R.id.img)
val Activity.type: TextView get() = findViewById(R.id.type)
/**
 * ll33, ll_temperature and ll_heating are typed View, which is enough for visibility changes.
 */
val Activity.ll33: View get() = findViewById(R.id.ll33)
val Activity.area_name: TextView get() = findViewById(R.id.area_name)
val Activity.ll_temperature: View get() = findViewById(R.id.ll_temperature)
val Activity.nitrogen_dioxide: TextView get() = findViewById(R.id.nitrogen_dioxide)
val Activity.ll_heating: View get() = findViewById(R.id.ll_heating)
/**
 * big_heating is an EditText, so a caller can both show and take a typed value through it.
 */
val Activity.big_heating: EditText get() = findViewById(R.id.big_heating)
/**
 * number is a TextView, while down and up are only View, so anything beyond the View API on them
 * needs a cast.
 */
val Activity.number: TextView get() = findViewById(R.id.number)
val Activity.down: View get() = findViewById(R.id.down)
val Activity.up: View get() = findViewById(R.id.up)
