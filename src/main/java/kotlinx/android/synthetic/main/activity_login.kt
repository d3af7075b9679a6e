// Stand-in for the removed kotlin-android-extensions synthetic properties of layout activity_login:
// the views its importing files use, by id.
package kotlinx.android.synthetic.main.activity_login

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.welvarix.hyzn.intelligent_office.R

/**
 * Every property reads by an id of the same name, looked up again each time it is used.
 */
val Activity.login: View get() = findViewById(R.id.login)
val Activity.close: View get() = findViewById(R.id.close)
val Activity.register: View get() = findViewById(R.id.register)
val Activity.forget_password_1: View get() = findViewById(R.id.forget_password_1)
val Activity.phone_number_login: View get() = findViewById(R.id.phone_number_login)
/**
 * weixin, register and the other plain-View entries give only the View API without a cast.
 */
val Activity.weixin: View get() = findViewById(R.id.weixin)
val Activity.appCompatTextView: View get() = findViewById(R.id.appCompatTextView)
/**
 * The same name in activity_my_permission_add2 reads R.id.check as ImageView too.
 */
val Activity.check: ImageView get() = findViewById(R.id.check)
/**
 * phone and password are EditText; phone also appears for activity_binding_phone and
 * activity_my_permission_add2, all with R.id.phone.
 */
val Activity.phone: EditText get() = findViewById(R.id.phone)
val Activity.password: EditText get() = findViewById(R.id.password)
val Activity.ll2: View get() = findViewById(R.id.ll2)
