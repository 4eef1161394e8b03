/*
 * Compares friends by name in plain String order, so uppercase letters sort first.
 */
package com.welviren.golfsimple.services

import com.welviren.golfsimple.Friend

private val ListenToFriendsByName = compareBy<Friend> { it.name }
