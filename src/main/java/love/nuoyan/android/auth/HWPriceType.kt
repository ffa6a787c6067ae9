package love.nuoyan.android.auth

/**
 * 华为 IAP 商品类型，code 为 IAP 的 priceType
 */
enum class HWPriceType(val code: Int) {
    Consumable(0), NonConsumable(1), Subscription(2)
}
