/*
 * Single callback receiving a newly created link as a string.
 */
package com.raltalin.weecare.activity.organisation

interface LinkListener {

    fun onLinkCreated(link : String)

}
