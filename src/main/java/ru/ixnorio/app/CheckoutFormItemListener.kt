/*
 * Links a selector to an autopay checkbox: only the item at position 1 enables the box, and any
 * other selection also unchecks it.
 */
package ru.ixnorio.app

import android.view.View
import android.widget.AdapterView
import android.widget.CheckBox

class CheckoutFormItemListener(private val autopay: CheckBox) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(
        parent: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long,
    ) {
        autopay.isEnabled = position == 1

        // Unchecking when the box is disabled keeps an earlier tick from staying set while the
        // user cannot change it.
        if (position != 1) {
            autopay.isChecked = false
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
