/*
 * Holds a numeric code, a message and a nullable nested latest-version record; all fields are
 * mutable and may be null.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class VersionBean(
    var code: Int?,
    var latestVersion: LatestVersion?,
    var msg: String?
) {
    data class LatestVersion(
        var attachmentName: String?,
        var createBy: String?,
        var createTime: String?,
        var deptId: Int?,
        var id: String?,
        var name: String?,
        var params: Params?,
        var path: String?,
        var remark: String?,
        var searchValue: Any?,
        var state: Int?,
        var updateBy: Any?,
        var updateTime: String?,
        var userId: Int?,
        var versionNumber: Double?
    ) {
        /**
         * Params has no members and is not a data class, so its instances are equal only by
         * identity.
         */
        class Params
    }
}
