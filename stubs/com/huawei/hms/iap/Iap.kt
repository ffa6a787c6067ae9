// Stand-in for the HMS In-App Purchases SDK: never signed in, and nothing paid or owned unless a
// test answers the payment screen or puts a purchase in owned.
package com.huawei.hms.iap

import android.content.Context
import android.content.Intent
import com.huawei.hmf.tasks.Task
import com.huawei.hms.iap.entity.*
import com.huawei.hms.support.api.client.Status

object Iap {
    fun getIapClient(context: Context) = IapClient()
}

class IapApiException(val status: Status) : Exception(status.toString())

class IapClient {
    companion object {
        val owned = mutableMapOf<String, String>()
        val consumed = mutableListOf<String>()
    }

    /**
     * isEnvReady always fails here with 60050 and a sign-in resolution, unlike HMS, which succeeds
     * for a signed-in account in a supported region.
     */
    fun isEnvReady() = Task<IsEnvReadyResult>(Result.failure(
        IapApiException(Status(60050, "account not signed in", Intent("hms.iap.SIGN_IN")))))

    fun createPurchaseIntent(req: PurchaseIntentReq) =
        Task(Result.success(PurchaseIntentResult(Status(0, "success", Intent("hms.iap.PAY")))))

    fun parsePurchaseResultInfoFromIntent(data: Intent?) = (data ?: Intent()).run {
        PurchaseResultInfo(getIntExtra("returnCode", 60000), getStringExtra("inAppPurchaseData"),
            getStringExtra("inAppDataSignature"), getStringExtra("errMsg"))
    }

    fun consumeOwnedPurchase(req: ConsumeOwnedPurchaseReq) = Task(runCatching {
        val data = owned.remove(req.purchaseToken) ?: throw IapApiException(Status(60052, "purchase not owned"))
        ConsumeOwnedPurchaseResult(data.also(consumed::add))
    })

    fun obtainProductInfo(req: ProductInfoReq) =
        Task(Result.success(ProductInfoResult(req.productIds.map { ProductInfo(it, req.priceType) })))

    fun obtainOwnedPurchaseRecord(req: OwnedPurchasesReq) = Task(Result.success(OwnedPurchasesResult(consumed.toList())))
}
