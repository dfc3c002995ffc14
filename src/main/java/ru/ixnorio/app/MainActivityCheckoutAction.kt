/*
 * Wraps a checkout call as a no-argument function: invoking it passes the five captured values to
 * activity.runCheckout and returns whatever that call returns.
 */
package ru.ixnorio.app

import android.widget.EditText

class MainActivityCheckoutAction(
    private val activity: MainActivity,
    private val subscription: String,
    private val plan: String,
    private val method: String,
    private val extras: EditText,
    private val email: EditText,
) : () -> Any {
    override fun invoke(): Any = activity.runCheckout(subscription, plan, method, extras, email)
}
