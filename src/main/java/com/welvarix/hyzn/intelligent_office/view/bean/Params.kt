/*
 * Declares an empty class with no properties, methods or state at all.
 */
package com.welvarix.hyzn.intelligent_office.view.bean

class Params
