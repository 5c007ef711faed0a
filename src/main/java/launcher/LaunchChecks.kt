package launcher

import R.GameTitle
import android.content.Context
import android.content.pm.PackageManager

/** What a launch needs from the app and the device. */
object LaunchChecks {
    /** Whether this app serves [title]. */
    fun isSupported(ctx: Context, title: GameTitle): Boolean = GameTitle.supported && title.isAvailable()

    /**
     * Whether the device's Vulkan reaches [vulkanVersion] (packed as major << 22 | minor << 12,
     * as the platform reports the Vulkan feature), read from the feature list as the footer reads it.
     */
    fun meets(ctx: Context, vulkanVersion: Int): Boolean =
        ctx.packageManager.systemAvailableFeatures.any { it.name == PackageManager.FEATURE_VULKAN_HARDWARE_VERSION && it.version >= vulkanVersion }
}
