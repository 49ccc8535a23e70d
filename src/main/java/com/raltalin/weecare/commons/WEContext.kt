/*
 * Holds one shared Application, which must be assigned before get() is called.
 */
package com.raltalin.weecare.commons

import android.app.Application

object WEContext {
    // Application instance
    lateinit var application: Application

    // Instance retriever
    fun get(): Application {
        // Throws UninitializedPropertyAccessException while application is unassigned.
        return application
    }
}
