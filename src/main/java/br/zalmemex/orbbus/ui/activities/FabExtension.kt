/*
 * Adds show and hide extensions to FloatingActionButton. Each one starts the fab_appear or
 * fab_disappear animation and sets the visibility in the same call. Callers must import them from
 * the companion object to use them.
 */
package br.zalmemex.orbbus.ui.activities

import android.view.View
import android.view.animation.AnimationUtils
import br.zalmemex.orbbus.R
import com.google.android.material.floatingactionbutton.FloatingActionButton

class FabExtension {

    companion object {

        fun FloatingActionButton.show() {
            this.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.fab_appear))
            this.visibility = View.VISIBLE
        }

        fun FloatingActionButton.hide() {
            this.startAnimation(AnimationUtils.loadAnimation(this.context, R.anim.fab_disappear))
            this.visibility = View.GONE
        }
    }
}
