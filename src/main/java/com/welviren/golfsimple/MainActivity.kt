/*
 * Android entry activity that initialises Firebase and the course map service, then hosts the
 * Compose UI with the authentication screen at its root. Both view models come from viewModels(),
 * so they are scoped to this activity and outlive configuration changes such as rotation.
 */
package com.welviren.golfsimple

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import com.google.firebase.FirebaseApp
import com.welviren.golfsimple.features.authentication.AuthRootScreen
import com.welviren.golfsimple.services.AppDataStore
import com.welviren.golfsimple.services.AuthenticationManager
import com.welviren.golfsimple.services.CourseMapService
import com.welviren.golfsimple.ui.theme.GolfSimpleTheme

class MainActivity : ComponentActivity() {
    private val authManager: AuthenticationManager by viewModels()
    private val store: AppDataStore by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both services are initialised before setContent, so the first composition already finds
        // them set up.
        FirebaseApp.initializeApp(this)
        CourseMapService.initialize(this)
        enableEdgeToEdge()
        setContent {
            GolfSimpleTheme {
                AuthRootScreen(authManager, store)
            }
        }
    }
}
