/*
 * Returns the string for an Android string resource id.
 */
package de.telneria.android.st2u.device

interface IResourceProvider {
    fun getString(res: Int): String
}
