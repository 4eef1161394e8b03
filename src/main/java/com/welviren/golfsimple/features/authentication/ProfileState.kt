/*
 * Profile check outcomes: still checking, complete, needs setup, or an error carrying its message.
 */
package com.welviren.golfsimple.features.authentication

sealed class ProfileState {
    object Checking : ProfileState()
    object Complete : ProfileState()
    object NeedsSetup : ProfileState()
    data class Error(val message: String) : ProfileState()
}
