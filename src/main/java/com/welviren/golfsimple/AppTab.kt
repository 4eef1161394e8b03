/*
 * Enumerates five app tabs: home, play, history, friends and settings.
 */
package com.welviren.golfsimple

enum class AppTab {
    HOME, PLAY, HISTORY, FRIENDS, SETTINGS
}
