/*
 * Base of the callbacks that OkHttpManage reports to: a body string, a non-2xx status code or an
 * IOException. The constructor stores in mType the type argument that the concrete class gives its
 * direct superclass, so D must be named where the subclass is declared.
 */
package com.welvarix.hyzn.cengtry_ipad.http.okhttp;

import com.google.gson.internal.$Gson$Types;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import okhttp3.Call;

public abstract class BaseCallBack<D> {

    public Type mType = null;

    public abstract void onError(int code);
    public abstract void onSuccess(String t);
    public abstract void onFailure(Call call, IOException e);

    protected BaseCallBack() {
        // getClass() is the runtime subclass, not BaseCallBack.
        mType = getSuperclassTypeParameter(this.getClass());
    }

    private static Type getSuperclassTypeParameter(Class<?> subclass) {
        Type superclass = subclass.getGenericSuperclass();
        // A raw subclass has no type argument to read, so mType stays null.
        if (superclass instanceof Class<?>) {
            return null;
        }
        // Reached only when the superclass is parameterized, so the type argument at index 0
        // is the D of the anonymous subclass.
        ParameterizedType parameterized = (ParameterizedType) superclass;
        return $Gson$Types.canonicalize(parameterized.getActualTypeArguments()[0]);
    }
}
