/*
 * Mutable data class for one row of equipment data: upgrade status and remarks, versions, serial
 * number, and id/name pairs for model, region, subsystem and type.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

/**
 * Every property is nullable with no default, so each must be passed when constructing; weak
 * current reuses the StrongCurrent list type.
 */
data class RowXXX(
    var upgradeStatus: Int?,
    var isUpgrade: Int?,
    var state: Int?,
    var upgradeRemark: String?,
    var equipmentVersion: String?,
    var productModelVersion: String?,
    var id: String?,
    var modelId: String?,
    var modelName: String?,
    var name: String?,
    var sn: String?,
    var regionalId: String?,
    var regionalName: String?,
    var remarks: String?,
    var strongCurrent: String?,
    var strongCurrentList: List<StrongCurrent>?,
    var subsystemId: String?,
    var subsystemName: String?,
    var typeId: String?,
    var typeName: String?,
    var weakCurrent: String?,
    var weakCurrentList: List<StrongCurrent>?
)
