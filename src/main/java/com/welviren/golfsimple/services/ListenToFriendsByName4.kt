package com.welviren.golfsimple.services

import com.welviren.golfsimple.Friend

/**
 * Ascending by name, case-sensitive. Visible only in this file.
 */
private val ListenToFriendsByName = compareBy<Friend> { it.name }
