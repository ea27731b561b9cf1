/*
 * Empty abstract base for repository classes; it declares no members.
 */
package com.taldavo.android.member.mvvm.base.api

abstract class BaseRepository
