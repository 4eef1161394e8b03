/*
 * Wraps a Firestore listener registration as the app's ListenerRegistration, passing remove()
 * through to it.
 */
package com.welviren.golfsimple.services

class ListenToFriendsRegistration(
    private val reg: com.google.firebase.firestore.ListenerRegistration
) : ListenerRegistration {
    override fun remove() = reg.remove()
}
