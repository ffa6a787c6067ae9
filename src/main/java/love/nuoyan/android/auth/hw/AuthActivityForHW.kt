/*
 * start() parks an action in a static slot and launches this activity in a new task, and onCreate
 * runs that action once with the new instance. Results that arrive later go to the callback that
 * setCallbackActivityResult stored last, so that callback must be set before the screen it waits
 * for returns.
 */
package love.nuoyan.android.auth.hw

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * 无界面的 Activity：执行 action，转交 onActivityResult
 */
class AuthActivityForHW : Activity() {
    companion object {
        private var action: ((AuthActivityForHW) -> Unit)? = null
        private var callbackActivityResult: ((Int, Int, Intent?) -> Unit)? = null

        fun setCallbackActivityResult(callback: (requestCode: Int, resultCode: Int, data: Intent?) -> Unit) {
            callbackActivityResult = callback
        }

        fun start(context: Context, action: (AuthActivityForHW) -> Unit) {
            this.action = action
            context.startActivity(Intent(context, AuthActivityForHW::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        action.also { action = null }?.invoke(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The callback is taken and cleared before it runs, so a second result with no new
        // callback set is dropped.
        callbackActivityResult.also { callbackActivityResult = null }?.invoke(requestCode, resultCode, data)
    }
}
