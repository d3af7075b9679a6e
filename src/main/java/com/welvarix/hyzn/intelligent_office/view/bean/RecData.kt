/*
 * Groups head bytes, a Short length and data; equality compares the arrays by reference.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

data class RecData(
        var head:ByteArray,
        var len :Short,
        var data:ByteArray

)
