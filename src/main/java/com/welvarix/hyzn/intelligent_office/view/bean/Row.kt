/*
 * Describes one project entry with every field nullable; ProjectInfoBean lists these, while
 * PermissionBean uses its own nested Row.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class Row(
        var defaultProject: Int?,
        var projectRole: Int?,
        var id: String?,
        var click: Boolean?,
        var name: String?,
        var isFunRoom: Int?,
        var subsystemName: String?,
        var projectType: String?,
        var typeRecognition: String?,
        var isJK: Int?
)
