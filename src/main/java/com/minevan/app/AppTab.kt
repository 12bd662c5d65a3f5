/*
 * Holds one tab's label, icon and URL as an immutable value.
 */
package com.minevan.app

import androidx.compose.ui.graphics.vector.ImageVector

data class AppTab(val label: String, val icon: ImageVector, val url: String)
