/*
 * Closed set of authentication failures, each a single shared exception instance with a fixed
 * message.
 */
package com.welviren.golfsimple.services

/**
 * Sealed, so a when over AuthError can cover all three objects without an else branch.
 */
sealed class AuthError(message: String) : Exception(message) {
    object MissingClientID : AuthError("Missing Firebase Client ID")
    object NoActivity : AuthError("No activity found")
    object TokenError : AuthError("Failed to get authentication token")
}
