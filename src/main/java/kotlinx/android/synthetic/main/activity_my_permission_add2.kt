// Stand-in for the removed kotlin-android-extensions synthetic properties of layout activity_my_permission_add2:
// the views its importing files use, by id.
package kotlinx.android.synthetic.main.activity_my_permission_add2

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.welvarix.hyzn.intelligent_office.R

/**
 * The view is looked up again each time, so the property always reflects the activity's current
 * content.
 */
val Activity.toolbar_title: TextView get() = findViewById(R.id.toolbar_title)
val Activity.back: ImageView get() = findViewById(R.id.back)
val Activity.project_name: TextView get() = findViewById(R.id.project_name)
/**
 * name and phone are EditText; phone reads the same R.id.phone as the same-named properties of the
 * login and binding screens.
 */
val Activity.name: EditText get() = findViewById(R.id.name)
val Activity.phone: EditText get() = findViewById(R.id.phone)
val Activity.all: View get() = findViewById(R.id.all)
val Activity.check: ImageView get() = findViewById(R.id.check)
/**
 * recyclerview8, with a lower-case v as in its id, is read as RecyclerView.
 */
val Activity.recyclerview8: RecyclerView get() = findViewById(R.id.recyclerview8)
/**
 * preserve is typed only as View.
 */
val Activity.preserve: View get() = findViewById(R.id.preserve)
