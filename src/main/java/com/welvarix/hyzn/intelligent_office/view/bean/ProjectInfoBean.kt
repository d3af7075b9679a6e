/*
 * Paged project result whose rows use the package-level Row class.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class ProjectInfoBean(
	var code: Int?,
	var msg: String?,
	var rows: List<Row>?,
	var total: Int?
)
