// Stand-in for the removed kotlin-android-extensions synthetic properties of layout activity_lamp:
// the views its importing files use, by id.
package kotlinx.android.synthetic.main.activity_lamp

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R

/**
 * back, type and relativeLayout3 share their names and ids with the other screens' properties;
 * each file's package is imported separately.
 */
val Activity.toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.recyclerView4: RecyclerView get() = findViewById(R.id.recyclerView4)
val Activity.recyclerView5: RecyclerView get() = findViewById(R.id.recyclerView5)
val Activity.relativeLayout3: View get() = findViewById(R.id.relativeLayout3)
val Activity.img_lamp: ImageView get() = findViewById(R.id.img_lamp)
val Activity.img: ImageView get() = findViewById(R.id.img)
val Activity.type: TextView get() = findViewById(R.id.type)
/**
 * ll3 is only View, and luminance is a TextView.
 */
val Activity.ll3: View get() = findViewById(R.id.ll3)
val Activity.luminance: TextView get() = findViewById(R.id.luminance)
/**
 * Typed SeekBar, so progress and its change listener are available directly.
 */
val Activity.seekBar: SeekBar get() = findViewById(R.id.seekBar)
