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
     * as the platform reports the Vulkan feature).
     */
    fun meets(ctx: Context, vulkanVersion: Int): Boolean =
        ctx.packageManager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION, vulkanVersion)
}
