// Stand-in for the system's screen-capture consent, which Robolectric lacks: the result it hands
// over when the user allows, holding a projection token that the app starts.
package com.cynefen.stubs

import android.content.Intent
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.Bundle
import java.lang.reflect.Proxy

/** The consent's result data; [onStart] gets the callback that the app's projection registers. */
fun projectionToken(onStart: (IMediaProjectionCallback) -> Unit = {}): Intent {
    lateinit var token: Binder
    val impl = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, args ->
        when {
            m.name == "start" -> { onStart(args[0] as IMediaProjectionCallback); null }
            m.name == "asBinder" -> token
            m.returnType == Boolean::class.javaPrimitiveType -> true
            m.returnType == Int::class.javaPrimitiveType -> 0
            else -> null
        }
    }
    token = object : Binder() { override fun queryLocalInterface(d: String) = impl as IMediaProjection }
    return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", token) })
}
