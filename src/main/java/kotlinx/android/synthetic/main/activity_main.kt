// Stand-in for the removed kotlin-android-extensions synthetic properties of layout activity_main:
// the views its importing files use, by id.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.view.View
import android.widget.RadioGroup
import androidx.viewpager.widget.ViewPager
import com.welvarix.hyzn.intelligent_office.R

/**
 * view_pager is read as ViewPager and radioButton as RadioGroup; home through my are plain View.
 */
val Activity.view_pager: ViewPager get() = findViewById(R.id.view_pager)
val Activity.radioButton: RadioGroup get() = findViewById(R.id.radioButton)
val Activity.home: View get() = findViewById(R.id.home)
val Activity.scene: View get() = findViewById(R.id.scene)
val Activity.monitoring: View get() = findViewById(R.id.monitoring)
val Activity.appointment: View get() = findViewById(R.id.appointment)
val Activity.my: View get() = findViewById(R.id.my)
// the red dot in the bottom bar (the My tab's layout has a row with the same id)
val Activity.message: View get() = (findViewById<View>(R.id.radioButton).parent as View).findViewById(R.id.message)
/**
 * no_data uses the ordinary activity-wide lookup.
 */
val Activity.no_data: View get() = findViewById(R.id.no_data)
