// Stand-in for the HMS SDK's Status; its resolution is the HMS screen, answering onActivityResult.
package com.huawei.hms.support.api.client

import android.app.Activity
import android.content.Intent

class Status(val statusCode: Int, val statusMessage: String?, private val resolution: Intent? = null) {
    val errorString get() = statusMessage

    fun hasResolution() = resolution != null

    fun startResolutionForResult(activity: Activity, requestCode: Int) = activity.startActivityForResult(resolution, requestCode)

    override fun toString() = "Status $statusCode: $statusMessage"
}
