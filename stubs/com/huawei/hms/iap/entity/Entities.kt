// Stand-in for the HMS In-App Purchases SDK's requests and results.
package com.huawei.hms.iap.entity

import com.huawei.hms.support.api.client.Status

/**
 * This is empty here, unlike HMS, whose result carries a return code and status.
 */
class IsEnvReadyResult

class PurchaseIntentReq {
    var productId: String? = null
    var priceType = 0
    var developerPayload: String? = null
}

class PurchaseIntentResult(val status: Status)

class PurchaseResultInfo(val returnCode: Int, val inAppPurchaseData: String?, val inAppDataSignature: String?, val errMsg: String?)

class ConsumeOwnedPurchaseReq { var purchaseToken: String? = null }

class ConsumeOwnedPurchaseResult(val consumePurchaseData: String)

class ProductInfoReq { var priceType = 0; var productIds = listOf<String>() }

class ProductInfo(val productId: String, val priceType: Int)

class ProductInfoResult(val productInfoList: List<ProductInfo>)

class OwnedPurchasesReq { var priceType = 0 }

class OwnedPurchasesResult(val inAppPurchaseDataList: List<String>)
