package com.welvarix.hyzn.cengtry_ipad.view.event

/**
 * EventBus event between the WebSocket screen and the pages: type 9-12 carry a push (with bean),
 * 13 a text to send, 14 a new unread message, 15 a reconnect, 2 a project reload.
 */
data class PrintMsgEvent(val type: Int, val msg: String, val bean: MsgBean?)
