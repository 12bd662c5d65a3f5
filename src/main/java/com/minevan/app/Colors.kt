/*
 * Shared palette of fully opaque Compose colours for backgrounds, text and buttons across the
 * screens.
 */
package com.minevan.app

import androidx.compose.ui.graphics.Color

/**
 * Literals are ARGB, so the leading FF makes each colour fully opaque.
 */
val Green = Color(0xFF0B7A4B)

val Ink = Color(0xFF0F2A3D)

val Bg = Color(0xFFF4F8F6)

val Muted = Color(0xFF55685F)
