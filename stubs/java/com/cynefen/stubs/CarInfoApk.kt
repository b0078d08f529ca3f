// Stand-in for the DesaySV carinfo APK on the unit: the package manager's entry for it, a preinstalled
// system app. DesaySVBridge loads its CarInfoProxy, which the stand-in of that class answers.
package com.cynefen.stubs

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import org.robolectric.Shadows.shadowOf

fun installCarInfoApk(context: Context, flags: Int = ApplicationInfo.FLAG_SYSTEM) {
    val pkg = "com.desaysv.ivi.vds.carinfo"
    shadowOf(context.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; sourceDir = "/system/app/CarInfo/CarInfo.apk"; this.flags = flags }
    })
}
