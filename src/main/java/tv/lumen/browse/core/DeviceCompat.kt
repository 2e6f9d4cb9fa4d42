package tv.lumen.browse.core

import android.app.ActivityManager
import android.content.Context
import android.content.pm.PackageManager

/**
 * Runtime device tier hints.
 */
object DeviceCompat {
    private var totalRamMb: Long? = null
    private var softwareBitmaps: Boolean? = null

    /**
     * Computed once, then cached; e.g. totalMem 2,147,483,648 bytes gives 2048, reused on later
     * calls.
     */
    fun totalRamMb(context: Context): Long {
        totalRamMb?.let { return it }
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        return (memoryInfo.totalMem / (1024L * 1024L)).also { totalRamMb = it }
    }

    /** True when the system reports a low-RAM device or total RAM is at most 1.5 GB. */
    fun isLowRam(context: Context): Boolean {
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // 1,536 MB is the 1.5 GB cutoff; the system low-RAM flag alone is enough to return true.
        return activityManager.isLowRamDevice || totalRamMb(context) <= 1_536L
    }

    fun hasLeanback(context: Context): Boolean =
        context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)

    /**
     * Whether to prefer the native browse screens. Always true.
     */
    fun preferNativeBrowse(context: Context): Boolean = true

    /**
     * Whether image loading should use software bitmaps. Always true.
     */
    fun useSoftwareBitmaps(context: Context): Boolean = true
}
