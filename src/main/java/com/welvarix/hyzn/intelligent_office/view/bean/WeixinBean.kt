/*
 * Holds six nullable, mutable fields: two tokens, an expiry number, a scope and two identifiers.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class WeixinBean(
    var access_token: String?,
    var expires_in: Int?,
    var openid: String?,
    var refresh_token: String?,
    var scope: String?,
    var unionid: String?
)
