/*
 * Resolves string resources through the application context, so it holds no shorter-lived Context.
 */
package de.telneria.android.st2u.device

import android.content.Context

internal class ResourceProvider(context: Context) : IResourceProvider {
    private val appContext = context.applicationContext

    override fun getString(res: Int): String = appContext.getString(res)
}
