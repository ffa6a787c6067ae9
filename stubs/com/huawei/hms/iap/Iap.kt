// Stand-in for the HMS In-App Purchases SDK, which no registry here serves. Its account is never
// signed in and nothing is paid: isEnvReady asks for sign-in, and the payment screen's answer is
// read from the result Intent's extras, unpaid (60000) when there is none.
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
    fun isEnvReady() = Task<IsEnvReadyResult>(Result.failure(
        IapApiException(Status(60050, "account not signed in", Intent("hms.iap.SIGN_IN")))))

    fun createPurchaseIntent(req: PurchaseIntentReq) =
        Task(Result.success(PurchaseIntentResult(Status(0, "success", Intent("hms.iap.PAY").putExtra("productId", req.productId)))))

    fun parsePurchaseResultInfoFromIntent(data: Intent?) = data?.extras.let {
        PurchaseResultInfo(it?.getInt("returnCode", 60000) ?: 60000, it?.getString("inAppPurchaseData"),
            it?.getString("inAppDataSignature"), it?.getString("errMsg"))
    }
}
