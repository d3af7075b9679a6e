// Stand-in for the removed kotlin-android-extensions synthetic properties of layout activity_binding_phone:
// the views its importing files use, by id.
package kotlinx.android.synthetic.main.activity_binding_phone

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.welvarix.hyzn.intelligent_office.R

/**
 * Each getter runs findViewById on the activity at every read, so nothing is cached and the result
 * depends on the content view set at that moment.
 */
val Activity.login: View get() = findViewById(R.id.login)
val Activity.close: View get() = findViewById(R.id.close)
/**
 * Declared TextView, so the view with this id has to be a TextView or a subclass of it.
 */
val Activity.btn_verification: TextView get() = findViewById(R.id.btn_verification)
val Activity.phone: EditText get() = findViewById(R.id.phone)
val Activity.verification: EditText get() = findViewById(R.id.verification)
