/*
 * TRUE, FALSE or an unset DEFAULT, which each TechCheckData starts at.
 */
package com.taldavo.android.member.mvvm.base.model

enum class ThreeStateBoolean {
    TRUE, FALSE, DEFAULT
}
