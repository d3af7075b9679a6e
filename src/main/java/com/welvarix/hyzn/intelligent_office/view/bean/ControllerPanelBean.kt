/*
 * Nested data classes model a response with a status code, a message and a list of rows, where
 * each row holds its own list of child entries and each entry may carry one mode record; every
 * property is a nullable var, so readers must null-check each level.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

/**
 * The msg property is typed Any?, so it accepts a value of any type.
 */
data class ControllerPanelBean(
	var code: Int?,
	var msg: Any?,
	var rows: List<Row>?,
	var total: Int?
) {
	/**
	 * Each property that names a model, type, region or subsystem is paired with a matching id
	 * property.
	 */
	data class Row(
		var upgradeStatus: Int?,
		var isUpgrade: Int?,
		var upgradeRemark: String?,
		var equipmentVersion: String?,
		var productModelVersion: String?,
		var current: Int?,
		var id: String?,
		var list: List<listRow>?,
		var modelId: String?,
		var modelName: String?,
		var name: String?,
		var regionalId: String?,
		var regionalName: String?,
		var remarks: String?,
		var sn: String?,
		var state: Int?,
		var strongCurrent: String?,
		var subsystemId: String?,
		var subsystemName: String?,
		var typeId: String?,
		var typeName: String?,
		var weakCurrent: String?
	) {
		/**
		 * The regionalMode property holds at most one mode record per entry.
		 */
		data class listRow(
			var regionalMode: regionalModeBean?,
			var calculationResults: String?,
			var channel: String?,
			var frontEndColor: Int?,
			var isUse: Int?,
			var sceneId: String?,
			var id: String?,
			var jobInfo: String?,
			//场景信息
			var modelId: String?,
			var modelName: String?,
			var name: String?,
			var regionalId: String?,
			var remarks: String?,
			var state: Int?,
			var statusInfo: String?,
			var subcmd: String?,
			var typeId: String?,
			var typeName: String?,
			var typeRecognition: Int?
		){
			/**
			 * Here channel is an Int, while channel in listRow is a String, so comparing the two
			 * needs a conversion.
			 */
			data class regionalModeBean(
				var modeRemarks: String?,
				var isUse: Int?,
				//灯光模式的信息
				var modeName: String?,
				var modeRegionalName: String?,
				var channel: Int?,
				var regionalId: String?,
				var modeId: String?,
				var switchRegionModeId: String?
			)
		}
	}
}
