/*
 * Reads two facts from an ApplicationInfo: whether its flags carry FLAG_SYSTEM, and its package
 * name, which must be non-empty or InvalidApplicationInfoException is thrown.
 */
package com.cyvorio.pwendpointsdk.util

import android.content.pm.ApplicationInfo
import com.cyvorio.pwendpointsdk.contract.InvalidApplicationInfoException

internal fun ApplicationInfo.isSystemApp():Boolean{
   return (flags and ApplicationInfo.FLAG_SYSTEM) == 1
}
internal fun ApplicationInfo.validatedPackageName():String{
    return if (packageName.isNullOrEmpty().not()){
        packageName
    }else{
        throw InvalidApplicationInfoException("Package name of $this is null or empty!")
    }
}
