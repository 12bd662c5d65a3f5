/*
 * Shows either the login screen or the app shell, switching on one signed-in flag that starts from
 * Prefs and survives recreation through rememberSaveable.
 */
package com.minevan.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                val context = LocalContext.current
                // Prefs is read only when no saved value exists, so a later Prefs change alone
                // does not switch screens.
                var signedIn by rememberSaveable { mutableStateOf(Prefs.isSignedIn(context)) }

                if (!signedIn) {
                    LoginScreen(
                        onGoogle = {},
                        onSkip = { signedIn = true }
                    )
                } else {
                    // This lambda itself only clears the flag.
                    AppShell(onSignOut = { signedIn = false })
                }
            }
        }
    }
}
