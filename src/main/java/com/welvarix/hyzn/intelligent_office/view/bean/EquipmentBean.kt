/*
 * Holds a single equipment response: a status code, a message and a nested device record whose
 * fields name the device, its model, region, region system, type, platform and serial number.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class EquipmentBean(
    var code: Int?,
    var equipmentDelivery: EquipmentDelivery?,
    var msg: String?
) {
    /**
     * Every field is nullable, so readers must expect any of them to be absent.
     */
    data class EquipmentDelivery(
        var dataTransmissionMode: Int?,//数据转入模式
        var eiName: String?,//设备名称
        var eiRemarks: String?,//设备备注
        var eiid: String?,
        var id: String?,
        var modelId: String?,
        var modelName: String?,//设备型号
        var phonenumber: String?,//电话号码
        var piid: String?,//设备对接的平台
        var regionId: String?,//区域id
        var regionName: String?,//设备所在区域
        var sn: String?,// 设备序列号
        var systemId: String?,//区域系统id
        var systemName: String?,//区域系统名称
        var typeId: String?,
        var typeName: String?//设备类型
    )
}
