/*
 * Holds a state response made of a numeric code, a message and one nullable equipment record, with
 * every field nullable.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class GetStateBean (
    var code:Int?,
    var controllerEquipment: ControllerEquipment?,
    var msg:String?
){
    /**
     * The two current lists are typed List<Any>, so their elements have no fixed shape; state is
     * the record's only numeric field.
     */
    data class ControllerEquipment(
        var id: String?,
        var modelId: String?,
        var modelName: String?,
        var name: String?,
        var regionalId: String?,
        var regionalName: String?,
        var remarks: String?,
        var state: Int?,
        var strongCurrent: String?,
        var strongCurrentList: List<Any>?,
        var subsystemId: String?,
        var subsystemName: String?,
        var typeId: String?,
        var typeName: String?,
        var weakCurrent: String?,
        var weakCurrentList: List<Any>?
    )


}
