package com.welvarix.hyzn.cengtry_ipad.http.okhttp

import com.google.gson.internal.`$Gson$Types`
import java.io.IOException
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import okhttp3.Call

abstract class BaseCallBack<D> protected constructor() {

    var mType: Type? = null

    abstract fun onError(code:Int)
    abstract fun onSuccess(t: String)
    abstract fun onFailure(call: Call, e: IOException)

    init {
        mType = getSuperclassTypeParameter(this.javaClass)
    }

    companion object {
        private fun getSuperclassTypeParameter(subclass: Class<*>): Type? {
            val superclass = subclass.genericSuperclass
            // A raw subclass has no type argument to read, so mType stays null.
            if (superclass is Class<*>) {
                return null;
            }
            // Reached only when the superclass is parameterized, so the type argument at index 0
            // is the D of the anonymous subclass.
            val parameterized = superclass as ParameterizedType
            return `$Gson$Types`.canonicalize(parameterized.actualTypeArguments[0])
        }
    }
}
