/*
 * The app's root composable: the Material3 theme around the main screen. The screen's status
 * colours (light green and red) are meant for a dark surface.
 */
package com.example.widrop

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

@Composable
fun WiDropApp() {
    MaterialTheme(colorScheme = darkColorScheme()) {
        MainScreen()
    }
}
