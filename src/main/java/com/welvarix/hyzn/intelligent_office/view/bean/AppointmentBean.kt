/*
 * Holds a paged result of appointment records together with a status code, a message and a total
 * count, where every field is nullable and mutable. Parcelize generates the Parcelable code, so
 * the bean with its rows and their params can travel inside a Bundle. Each nested type must itself
 * be Parcelable for that to compile.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

import android.os.Parcelable
import kotlinx.android.parcel.Parcelize

/**
 * 预约记录
 */
@Parcelize
data class AppointmentBean(
    var code: Int?,
    var msg: String?,
    var rows: MutableList<Row>?,
    var total: Int?
): Parcelable {

    /**
     * One appointment record; the day flags are nullable Booleans, so null stays distinct from
     * false.
     */
    @Parcelize
    data class Row(
        var appointmentType: Int?,
        var createBy: String?,
        var createTime: String?,
        var cron: String?,
        var deptId: Int?,
        var homeTime: String?,
        var id: String?,
        var jobId: Int?,
        var name: String?,
        var officeDate: String?,
        var officeTime: String?,
        var params: Params?,
        var piid: String?,
        var projectName: String?,
        var remark: String?,
        var repeatNumber: String?,
        var searchValue: String?,
        var status: Int?,
        var taskType: String?,
        var type: Int?,
        var updateBy: String?,
        var updateTime: String?,
        var userId: Int?,
        var waitTime: String?,
        var kon: Boolean?,
        var monday: Boolean?,
        var tuesday: Boolean?,
        var wednesday: Boolean?,
        var thursday: Boolean?,
        var friday: Boolean?,
        var saturday: Boolean?,
        var weekday: Boolean?,
        var name1: String?
    ): Parcelable {

        /**
         * Params declares no properties, so parcelling writes nothing for it. Because it is a
         * plain class, equality is identity, so two Rows with separate Params instances compare
         * unequal.
         */
        @Parcelize
        class Params: Parcelable
    }
}
