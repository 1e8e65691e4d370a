/*
 * Groups three compile-time String constants naming roles, used as plain string values.
 */
package com.bellavan.cue.core

object AskRole {
    const val PRESENTER = "presenter"
    const val VIEWER = "viewer"
    const val OUTPUT = "output"
}
