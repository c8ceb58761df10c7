/*
 * Chooses the PackageInfoFlags overload on API 33 and above and the deprecated int-flag overload
 * below it, so callers always pass plain int flags.
 */
package org.bralaren.android.common.util

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build

fun PackageManager.getPackageInfoCompat(packageName: String, flags: Int = 0): PackageInfo =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
        getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(flags.toLong()))
    else
        @Suppress("DEPRECATION") getPackageInfo(packageName, flags)
