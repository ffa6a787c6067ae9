/*
 * Passes a product query result to the coroutine awaiting it. Resuming an already resumed
 * continuation throws.
 */
package love.nuoyan.android.auth.hw

import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import love.nuoyan.android.auth.AuthResult

class PayProductQueryResultCallback(private val coroutine: CancellableContinuation<AuthResult>) :
    (AuthResult) -> Unit {
    override fun invoke(result: AuthResult) {
        coroutine.resume(result)
    }
}
