/*
 * Holds one record as nullable, mutable fields, with the text, numeric and state values kept side
 * by side.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

/**
 * As a data class, its equals, hashCode and copy cover all eighteen constructor properties.
 */
data class StrongCurrent(
    var channel: String?,
    var id: String?,
    var modelId: String?,
    var modelName: String?,
    var name: String?,
    var remarks: String?,
    var subcmd: String?,
    var typeId: String?,
    var frontEndColor:Int?,
    var typeRecognition:Int?,
    var state:Int?,
    var statusInfo:String?,
    var calculationResults:String?,
    var jobInfo:String?,
    var type:String?,
    var regionalId:String?,
    var regionalName:String?,
    var typeName:String?
)
