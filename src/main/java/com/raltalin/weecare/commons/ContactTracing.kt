/*
 * Mutable holder for one contact-tracing lookup result, whose tracingId must be assigned before it
 * is read.
 */
package com.raltalin.weecare.commons

class ContactTracing {
    var clientStatus: Int = 0
    var status: Int = 0
    var tracingFound: Boolean = false
    lateinit var tracingId: String
}
