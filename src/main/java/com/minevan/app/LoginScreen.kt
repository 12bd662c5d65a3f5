/*
 * Draws the sign-in screen as one centred column holding a logo, a heading, a short prompt and two
 * full-width green buttons. The screen keeps no state of its own. Each button only invokes the
 * callback it was given, so what signing in or skipping actually does is decided by the caller.
 */
package com.minevan.app

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---- Login: logo, title, Google sign-in or skip straight to the portal --------
@Composable
fun LoginScreen(onGoogle: () -> Unit, onSkip: () -> Unit) {
    // spacedBy with CenterVertically puts 12 dp between the children and centres the whole group
    // vertically, rather than stacking it from the top.
    Column(
        Modifier.fillMaxSize().background(Bg).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Fit scales the logo into the 48 dp height while keeping its aspect ratio, so its width
        // follows from the image.
        Image(
            painter = painterResource(id = R.drawable.iw_logo),
            contentDescription = "Portal",
            modifier = Modifier.height(48.dp),
            contentScale = ContentScale.Fit
        )
        Text("Welcome", color = Ink, fontSize = 24.sp, fontWeight = FontWeight.Bold)
        Text("Sign in to manage your domains and hosting.", color = Muted, textAlign = TextAlign.Center)
        Button(onClick = onGoogle, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Green)) {
            Text("Continue with Google", color = Color.White)
        }
        // Both buttons use the same green container, so the two choices look equal in weight.
        Button(onClick = onSkip, modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = Green)) {
            Text("Skip", color = Color.White)
        }
    }
}
