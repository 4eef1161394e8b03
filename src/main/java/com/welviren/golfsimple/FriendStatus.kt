/*
 * Friend request states, each paired with its lowercase string form.
 */
package com.welviren.golfsimple

enum class FriendStatus(val value: String) {
    PENDING("pending"),
    ACCEPTED("accepted")
}
