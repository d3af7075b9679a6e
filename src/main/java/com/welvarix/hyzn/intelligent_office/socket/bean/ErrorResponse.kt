package com.welvarix.hyzn.intelligent_office.socket.bean

/**
 * A text that could not be sent over the WebSocket, and why.
 */
data class ErrorResponse(val requestText: String, val cause: String)
