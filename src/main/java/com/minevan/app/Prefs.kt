/*
 * Reads the sign-in flag from private shared preferences, defaulting to false.
 */
package com.minevan.app

import android.content.Context

/**
 * The app's stored settings; a missing sign-in flag reads as signed out.
 */
object Prefs {
    fun isSignedIn(context: Context): Boolean =
        context.getSharedPreferences("minevan", Context.MODE_PRIVATE).getBoolean("signed_in", false)
}
