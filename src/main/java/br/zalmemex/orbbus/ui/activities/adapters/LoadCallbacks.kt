/*
 * Declares three no-argument callbacks, for error, success and back.
 */
package br.zalmemex.orbbus.ui.activities.adapters

interface LoadCallbacks {

    fun onError()

    fun onSuccess()

    fun onBack()
}
