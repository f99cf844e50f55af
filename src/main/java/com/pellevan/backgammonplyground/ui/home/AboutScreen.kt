/*
 * The About box: the program's name and version, the engine library in use, the last speed test's
 * line when there is one, and links to the engine speed test and the welcome screen.
 */
package com.pellevan.backgammonplyground.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pellevan.backgammonplyground.BuildConfig
import com.pellevan.backgammonplyground.engine.EngineFiles

/**
 * About box. [speedTestLine] is null until a speed test has run (or settings have loaded).
 */
@Composable
fun AboutScreen(onOpenSpeedTest: () -> Unit, onOpenWelcome: () -> Unit, speedTestLine: String?) {
    Column(Modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text("Backgammon PlyGround", style = MaterialTheme.typography.titleLarge)
        Text("Version ${BuildConfig.VERSION_NAME}")
        Text("A backgammon trainer: play, have your games analyzed, and practise your mistakes.")
        Text("Engine library: ${EngineFiles.loadedLevel ?: "not loaded"}", style = MaterialTheme.typography.bodySmall)
        speedTestLine?.let { Text(it, style = MaterialTheme.typography.bodySmall) }
        TextButton(onOpenSpeedTest) { Text("Engine speed test…") }
        TextButton(onOpenWelcome) { Text("Welcome screen") }
    }
}
