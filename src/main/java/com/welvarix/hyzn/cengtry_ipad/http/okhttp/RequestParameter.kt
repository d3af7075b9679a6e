/*
 * Holds one mutable, nullable key/value pair passed as a request parameter.
 */
package com.welvarix.hyzn.cengtry_ipad.http.okhttp

class RequestParameter {
    //请求参数的key值
    var key: String? = null
    //填充的值
    var obj: String? = null

    constructor(key: String?, obj: String?) {
        this.key = key
        this.obj = obj
    }
}
