/*
 * Minimal handle a caller keeps so it can later detach a listener through remove().
 */
package com.welviren.golfsimple.services

interface ListenerRegistration {
    fun remove()
}
