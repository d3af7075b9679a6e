// Stand-in for the removed kotlin-android-extensions synthetic properties of layout activity_my_house:
// the views its importing files use, by id.
package kotlinx.android.synthetic.main.activity_my_house

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R

/**
 * Each property runs findViewById again on every read instead of holding the view.
 */
val Activity.toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
val Activity.back: ImageView get() = findViewById(R.id.back)
/**
 * add and sorting are plain View.
 */
val Activity.add: View get() = findViewById(R.id.add)
val Activity.sorting: View get() = findViewById(R.id.sorting)
/**
 * recyclerView7 has its own id, separate from recyclerView4 and recyclerView5 elsewhere.
 */
val Activity.recyclerView7: RecyclerView get() = findViewById(R.id.recyclerView7)
