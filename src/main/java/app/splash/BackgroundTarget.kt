/*
 * Receives a drawable that Glide loads at its original size (Integer.MIN_VALUE is Glide's
 * original-size value). It passes the drawable to setSearchBackground on the main dispatcher.
 * Clearing the load leaves the background unchanged.
 */
package app.splash

import android.graphics.drawable.Drawable
import android.view.View
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BackgroundTarget(private val view: Ref.ObjectRef<View?>) : CustomTarget<Drawable>(Integer.MIN_VALUE, Integer.MIN_VALUE)  {
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        var b = resource
        CoroutineScope(Dispatchers.Main).launch { setSearchBackground(view, b) }
    }

    override fun onLoadCleared(placeholder: Drawable?) {
    }
}
