/*
 * Declares an empty class with no members, so instances hold no data.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

class ParamsXX
