/*
 * Holds the Application set in onCreate; reading it earlier throws.
 */
package com.raltalin.weecare

import android.app.Application

object WEContext {
    lateinit var application: Application

    fun get(): Application {
        return application
    }
}
