/*
 * The calls into the native game library (libmw2.so). launcher loads it once per process and keeps
 * the failure text for loadError; the native functions work only after a successful load.
 */
package com.mw2.recomp

import R.AppLog
import android.content.Context

/**
 * Loads the native engine and declares its entry points.
 */
object NativeBridge {
    @Volatile
    private var loaded = false
    private var error: String? = null

    /** Loads libmw2.so; true once it is loaded. A failed load is logged and tried again next time. */
    @Synchronized
    fun launcher(ctx: Context): Boolean {
        if (loaded) return true
        try {
            System.loadLibrary("mw2")
            loaded = true
            error = null
        } catch (e: Throwable) {
            // A missing or broken library is reported, never fatal: MainActivity shows loadError.
            error = e.message ?: e.toString()
            AppLog.write(ctx, "native: load failed: $error")
        }
        return loaded
    }

    /** Why the last load failed; null when it did not fail. */
    fun loadError(): String? = error

    fun isLoaded(): Boolean = loaded

    external fun nativeLog(error: Boolean, text: String)
    external fun nativeLogTail(): String
    /** Renderer fields separated by '|'. */
    external fun nativeRendererInfo(): String
    /** Empty dir and library select the system driver. */
    external fun nativeSelectDriver(dir: String, library: String)
    external fun nativeRunConsoleCommand(command: String)
    external fun nativeSurfaceChanged(surface: android.view.Surface, width: Int, height: Int, bpp: Int)
    external fun nativeSurfaceDestroyed()
}
