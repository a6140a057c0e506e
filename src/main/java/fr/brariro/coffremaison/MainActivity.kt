/*
 * Shows the UI behind a lock screen and relocks it after five idle minutes. Unlocking starts the
 * timer, and onResume and every user interaction restart it. onStop starts a fresh count from the
 * moment the app leaves the screen. The openingAttachment flag is raised by Home when it opens a
 * file; it blocks both the stop-time timer and a pending lock, and onStop clears it.
 */
package fr.brariro.coffremaison

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowManager
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.runtime.mutableStateOf
import androidx.fragment.app.FragmentActivity
import fr.brariro.coffremaison.security.AppLockManager

class MainActivity : FragmentActivity() {

    private val vm: MainViewModel by viewModels()
    /**
     * Compose state, so changing it switches between Lock and Home. It starts false, so each new
     * activity instance begins locked.
     */
    private val unlocked = mutableStateOf(false)
    private val theme = mutableStateOf("system")

    private val lockHandler = Handler(Looper.getMainLooper())
    private var openingAttachment = false

    private val autoLock = Runnable {
        if (!openingAttachment) unlocked.value = false
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // FLAG_SECURE keeps the window's contents out of screenshots and the recent-apps preview.
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        // Purge cache fichiers temporaires (partage + preview PDF) au démarrage
        cacheDir.listFiles()?.filter {
            it.name.startsWith("share_") || it.name.startsWith("pdf_preview_")
        }?.forEach { it.delete() }
        val prefs = getSharedPreferences("coffre_settings", Context.MODE_PRIVATE)
        theme.value = prefs.getString("theme", "system") ?: "system"
        val lockManager = AppLockManager(this)
        setContent {
            AppTheme(theme.value) {
                if (unlocked.value) {
                    Home(
                        vm, theme.value,
                        { openingAttachment = true },
                        { m -> theme.value = m; getSharedPreferences("coffre_settings", Context.MODE_PRIVATE).edit().putString("theme", m).apply() }
                    )
                } else {
                    Lock(this, lockManager) { unlocked.value = true; scheduleAutoLock() }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        lockHandler.removeCallbacks(autoLock)
        // Configuration changes and attachment opening don't start the timer. Because of the
        // removal above, the 5 min count always restarts from this stop.
        if (!isChangingConfigurations && !openingAttachment && unlocked.value) {
            lockHandler.postDelayed(autoLock, AUTO_LOCK_DELAY)
        }
        // Reset here so the flag covers only the single stop caused by opening an attachment.
        openingAttachment = false
    }

    override fun onResume() {
        super.onResume()
        if (unlocked.value) scheduleAutoLock()
    }

    // Interaction utilisateur = activité confirmée — remet le timer à zéro
    override fun onUserInteraction() {
        super.onUserInteraction()
        if (unlocked.value) scheduleAutoLock()
    }

    private fun scheduleAutoLock() {
        lockHandler.removeCallbacks(autoLock)
        lockHandler.postDelayed(autoLock, AUTO_LOCK_DELAY)
    }
}

/**
 * 5 × 60 × 1000 = 300000 ms, used for both the in-app idle timer and the background timer.
 */
private const val AUTO_LOCK_DELAY = 5 * 60 * 1000L // 5 min d'inactivité réelle
