// Stand-in for the removed kotlin-android-extensions synthetic properties of layout activity_my_scene:
// the views its importing files use, by id.
package kotlinx.android.synthetic.main.activity_my_scene

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R
import com.welvarix.hyzn.intelligent_office.widget.leftslidelib.CustomLinearLayout

/**
 * Each property calls findViewById on the receiving activity at every read, so nothing is cached
 * and the result is whatever view the current content holds under that id.
 */
val Activity.toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
val Activity.toolbar_right: TextView get() = findViewById(R.id.toolbar_right)
val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.add: View get() = findViewById(R.id.add)
val Activity.upgrade: TextView get() = findViewById(R.id.upgrade)
/**
 * The view under this id is cast to CustomLinearLayout at every read, so it must be of that class.
 */
val Activity.root: CustomLinearLayout get() = findViewById(R.id.root)
val Activity.recyclerView7: RecyclerView get() = findViewById(R.id.recyclerView7)
val Activity.relativeLayout3: View get() = findViewById(R.id.relativeLayout3)
