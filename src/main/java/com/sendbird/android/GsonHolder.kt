/*
 * Holds one shared Gson instance for the package.
 */
package com.sendbird.android

import com.google.gson.Gson

internal object GsonHolder {

    val gson: Gson = Gson()
}
