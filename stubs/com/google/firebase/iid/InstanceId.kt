// Stand-in for Firebase Instance ID (com.google.firebase.iid): one stable push token per install.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.firebase.done
import com.google.firebase.randomId

class InstanceIdResult internal constructor(val token: String)

class FirebaseInstanceId private constructor() {
    val instanceId: Task<InstanceIdResult>
        get() = done { InstanceIdResult(token ?: randomId(40).also { token = it }) }

    companion object {
        internal var token: String? = null
        private val instance = FirebaseInstanceId()
        @JvmStatic fun getInstance() = instance
    }
}
