// Stand-in for the HMS SDK's helper: the sign-in screen's returnCode, else not signed in.
package com.huawei.hms.iap.util

import android.content.Intent

object IapClientHelper {
    fun parseRespCodeFromIntent(data: Intent) = data.getIntExtra("returnCode", 60050)
}
