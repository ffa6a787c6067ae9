// Stand-in for the HMS In-App Purchases SDK's requests and results.
package com.huawei.hms.iap.entity

import com.huawei.hms.support.api.client.Status

class IsEnvReadyResult

class PurchaseIntentReq {
    var productId: String? = null
    var priceType = 0
    var developerPayload: String? = null
}

class PurchaseIntentResult(val status: Status)

class PurchaseResultInfo(val returnCode: Int, val inAppPurchaseData: String?, val inAppDataSignature: String?, val errMsg: String?)
