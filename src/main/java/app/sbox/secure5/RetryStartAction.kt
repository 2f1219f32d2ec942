/*
 * Shuts down Secure5Service, waits delay milliseconds, then restarts it with args unless the scope
 * was cancelled.
 */
package app.sbox.secure5

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class RetryStartAction(private val delay: Long, private val args: Map<String, Any>) {

    suspend fun run(scope: CoroutineScope) {
        Secure5Service.shutdown()
        kotlinx.coroutines.delay(delay)
        if (scope.isActive) {
            Secure5Service.start(args)
        }
    }
}
