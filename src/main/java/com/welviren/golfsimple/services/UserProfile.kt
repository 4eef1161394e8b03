/*
 * Holds one user's profile fields, and each default fills in where a stored value is absent.
 */
package com.welviren.golfsimple.services

data class UserProfile(
    val id: String = "",
    val name: String = "",
    val email: String? = null,
    val city: String = "",
    val friendCode: String = "",
    val handicapIndex: Double = 0.0,
    val createdAt: Long = System.currentTimeMillis()
)
