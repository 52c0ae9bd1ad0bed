/*
 * Shows a full-screen overlay for one file named in the launching intent and fakes playback by
 * moving a position counter forward once a second on the main thread. onCreate reads the extras
 * and builds the views in code. initializePlayer then shows two timed status messages before it
 * fixes a two-minute duration and starts the tick loop from the resume position. onPause stops the
 * loop, and onResume starts it again while the position is short of the end. The position is saved
 * through the media library repository on back, on completion and on destroy, and back and
 * completion also return it to the caller as the activity result.
 */
package com.teldevia.tv.player

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.teldevia.drivecore.cache.DriveCache
import com.teldevia.drivecore.repository.MediaLibraryRepository
import com.teldevia.tv.ServiceLocator
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Player activity for video/music playback.
 * Currently a placeholder that simulates playback progress.
 */
class PlayerActivity : AppCompatActivity() {
    
    /**
     * Runs on the main dispatcher so coroutines can update views directly. Its own Job lets
     * onDestroy cancel every coroutine started here at once, apart from a position save already
     * launched (see savePlaybackPosition).
     */
    private val activityScope = CoroutineScope(
        Dispatchers.Main + Job()
    )
    
    /**
     * Key for the cache lookup in savePlaybackPosition; onCreate finishes the activity when the
     * extra is missing.
     */
    private lateinit var fileId: String
    private lateinit var fileName: String
    private lateinit var mimeType: String
    /**
     * Milliseconds from the intent; it only reaches currentPositionMs once initializePlayer's
     * delays are over.
     */
    private var resumePosition: Long = 0L
    private var currentPositionMs: Long = 0L
    /**
     * Stays 0 until initialization finishes, so the check in onResume fails before then.
     */
    private var durationMs: Long = 0L
    
    private lateinit var playerContainer: FrameLayout
    private lateinit var controlsOverlay: LinearLayout
    private lateinit var statusText: TextView
    /**
     * Cleared by onPause and at the end; the tick loop checks it on every pass.
     */
    private var isPlaying: Boolean = false
    /**
     * Holds only the latest loop, since each call to startSimulatedPlayback replaces it.
     */
    private var positionUpdateJob: Job? = null
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        // The early return skips setupUI, so the lateinit view fields are never set on this path.
        fileId = intent.getStringExtra("file_id") ?: run {
            Toast.makeText(this, "Invalid file ID", Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        
        fileName = intent.getStringExtra("file_name") ?: "Unknown"
        mimeType = intent.getStringExtra("mime_type") ?: "*/*"
        resumePosition = intent.getLongExtra("resume_position", 0L)
        
        setupUI()
        initializePlayer()
    }
    
    private fun setupUI() {
        // Create simple player layout
        val rootLayout = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        
        // Player container (placeholder)
        playerContainer = FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        }
        rootLayout.addView(playerContainer)
        
        // Controls overlay
        controlsOverlay = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Translucent black, so the player area behind the overlay stays visible.
            setBackgroundColor(Color.parseColor("#AA000000"))
            // setPadding takes raw pixels, so the inset size depends on screen density.
            setPadding(48, 48, 48, 48)
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).apply {
                gravity = android.view.Gravity.TOP
            }
        }
        
        // File name
        val fileNameText = TextView(this).apply {
            text = fileName
            textSize = 24f
            setTextColor(Color.WHITE)
            setPadding(0, 0, 0, 16)
        }
        controlsOverlay.addView(fileNameText)
        
        // Status text
        statusText = TextView(this).apply {
            text = "Initializing player..."
            textSize = 18f
            setTextColor(Color.parseColor("#AAAAAA"))
        }
        controlsOverlay.addView(statusText)
        
        rootLayout.addView(controlsOverlay)
        setContentView(rootLayout)
    }
    
    private fun initializePlayer() {
        activityScope.launch {
            try {
                statusText.text = "Connecting to Drive..."
                
                // Simulate connection delay
                delay(1000)
                
                statusText.text = "Buffering..."
                delay(1000)
                
                // Simulate successful playback start
                durationMs = 120000 // 2 minutes
                // With a resume position of 90000, 30 ticks of 1000 ms bring playback to the
                // 120000 end.
                currentPositionMs = resumePosition
                
                startSimulatedPlayback()
                
            } catch (e: CancellationException) {
                // Leaving the player during setup cancels it; that is no playback error.
                throw e
            } catch (e: Exception) {
                Timber.e(e, "Error initializing player")
                statusText.text = "Error: ${e.message}"
                Toast.makeText(
                    this@PlayerActivity,
                    "Playback error: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
                finish()
            }
        }
    }
    
    private fun startSimulatedPlayback() {
        // Simulates playback progress
        isPlaying = true
        statusText.text = """
            Playing: $fileName
            
            [PLACEHOLDER PLAYER]
            This is a placeholder. In production, ExoPlayer will be integrated
            with a custom DataSource that streams from the native Rust module.
            
            The native module will:
            • Open a streaming connection to the Drive file
            • Handle HTTP range requests for seeking
            • Extract and stream files from ZIP archives
            • Expose a file descriptor for ExoPlayer to read from
            
            Current implementation status:
            • ✓ File explorer and navigation
            • ✓ Playback position tracking
            • ✓ Resume functionality
            • ⧗ ExoPlayer integration (pending)
            • ⧗ Native module JNI bridge (pending)
            • ⧗ ZIP streaming (pending)
            
            Press BACK to return to file explorer.
        """.trimIndent()
        
        // Simulate playback progress
        positionUpdateJob = activityScope.launch {
            // Either a cancelled job or a cleared isPlaying ends the loop after its current delay.
            while (isActive && isPlaying) {
                delay(1000)
                currentPositionMs += 1000
                
                // Stop simulated playback at end
                if (currentPositionMs >= durationMs) {
                    currentPositionMs = durationMs
                    isPlaying = false
                    onPlaybackComplete()
                }
            }
        }
    }
    
    private fun onPlaybackComplete() {
        statusText.text = "Playback complete"
        // The save and the result both happen before the delayed finish, so the caller gets the
        // final position.
        savePlaybackPosition()
        handBackPosition()
        
        // Auto-close after 2 seconds
        activityScope.launch {
            delay(2000)
            finish()
        }
    }
    
    private fun savePlaybackPosition() {
        // NonCancellable: a save once launched runs to its end even when onDestroy cancels
        // activityScope right after it.
        activityScope.launch(NonCancellable) {
            try {
                val database = ServiceLocator.getDatabase(this@PlayerActivity)
                val cache = DriveCache(database)
                val repository = MediaLibraryRepository(
                    applicationContext,
                    cache
                )
                
                // A file missing from the cache is skipped without a log entry.
                val entry = cache.getEntry(fileId) ?: return@launch
                // currentPositionMs is read when this coroutine runs on the main thread, not when
                // it is launched.
                repository.savePlaybackPosition(entry, currentPositionMs, durationMs)
                
                Timber.d("Saved playback position: $currentPositionMs / $durationMs")
            } catch (e: Exception) {
                Timber.e(e, "Error saving playback position")
            }
        }
    }
    
    override fun onPause() {
        super.onPause()
        isPlaying = false
        // Cancelling also ends the loop during its delay, rather than only at the next isPlaying
        // check.
        positionUpdateJob?.cancel()
    }
    
    override fun onResume() {
        super.onResume()
        // After completion the position equals durationMs, so returning to the screen does not
        // restart the loop.
        if (currentPositionMs < durationMs) {
            startSimulatedPlayback()
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        // A position of 0 means playback never moved forward, so there is nothing to save.
        if (currentPositionMs > 0) {
            savePlaybackPosition()
        }
        positionUpdateJob?.cancel()
        // This also cancels the pending auto-close coroutine and any initialization still waiting
        // in its delays.
        activityScope.cancel()
    }
    
    /**
     * Hands the position and duration it reached back to the screen that opened it.
     */
    private fun handBackPosition() {
        setResult(
            RESULT_OK,
            Intent().putExtra("position_ms", currentPositionMs).putExtra("duration_ms", durationMs)
        )
    }

    override fun onBackPressed() {
        // The result must be set before super finishes the activity, or the caller never sees it.
        savePlaybackPosition()
        handBackPosition()
        super.onBackPressed()
    }
}
