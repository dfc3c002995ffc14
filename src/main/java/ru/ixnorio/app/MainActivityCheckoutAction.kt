/*
 * Wraps a checkout call as a no-argument function: invoking it passes the five captured values to
 * activity.runCheckout and returns whatever that call returns.
 */
package ru.ixnorio.app

import android.widget.EditText

class MainActivityCheckoutAction(
    private val activity: MainActivity,
    private val input: String,
    private val input1: String,
    private val input2: String,
    private val text: EditText,
    private val input3: EditText,
) : Function0<Any> {
    override fun invoke(): Any = activity.runCheckout(input, input1, input2, text, input3)
}
