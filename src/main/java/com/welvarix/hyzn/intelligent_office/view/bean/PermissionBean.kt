/*
 * Holds a paged result: status code, message, total and a list of rows, with every field nullable
 * so absent values stay null.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class PermissionBean(
	var code: Int?,
	var msg: Any?,
	var rows: List<Row>?,
	var total: Int?
) {
	/**
	 * Inside PermissionBean this nested Row shadows the package-level Row, so rows holds these
	 * entries.
	 */
	data class Row(
		var id: String?,
		var name: String?,
		var phonenumber: String?,
		var piid: String?,
		var createTime: String?,
		var nickName: String?,
		var authName: String?,
		var regionIds: String?,
		var projectName: String?,
		var isAuth: Int?,
		var isActive: Int?,
		var status: Int?,
		var userId: Int?,
		var username: String?
	)
}
