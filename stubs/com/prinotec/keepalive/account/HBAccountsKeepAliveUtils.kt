// Stand-in for the keep-alive library (com.prinotec.keepalive, not the real one): the account-sync keep-alive
// trick is not rebuilt, so start() does nothing.
package com.prinotec.keepalive.account

object HBAccountsKeepAliveUtils {
    fun start() {
    }
}
