/*
 * One check: its fixed Type plus a mutable result state.
 */
package com.taldavo.android.member.mvvm.techcheck.model

import com.taldavo.android.member.mvvm.base.model.ThreeStateBoolean

class TechCheckData(val type: Type) {
    var state = ThreeStateBoolean.DEFAULT
}
