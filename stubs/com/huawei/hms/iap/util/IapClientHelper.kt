// Stand-in for the HMS SDK's helper: reads the sign-in screen's returnCode, not signed in (60050)
// when it gave none.
package com.huawei.hms.iap.util

import android.content.Intent

object IapClientHelper {
    fun parseRespCodeFromIntent(data: Intent) = data.getIntExtra("returnCode", 60050)
}
