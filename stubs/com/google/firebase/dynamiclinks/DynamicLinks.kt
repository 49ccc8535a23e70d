// Stand-in for Firebase Dynamic Links (com.google.firebase.dynamiclinks): short links kept in memory and read back from intents.
package com.google.firebase.dynamiclinks

import android.content.Intent
import android.net.Uri
import com.google.android.gms.tasks.Task
import com.google.firebase.done
import com.google.firebase.randomId

class DynamicLink private constructor() {
    class Builder internal constructor() {
        var link: Uri? = null
        var domainUriPrefix: String? = null
        internal var androidParameters: AndroidParameters? = null
        fun setAndroidParameters(parameters: AndroidParameters) = apply { androidParameters = parameters }
    }

    class AndroidParameters internal constructor(val packageName: String, val minimumVersion: Int) {
        class Builder(val packageName: String) {
            var minimumVersion = 0
            fun build() = AndroidParameters(packageName, minimumVersion)
        }
    }
}

class ShortDynamicLink internal constructor(val shortLink: Uri?)

class PendingDynamicLinkData internal constructor(val link: Uri?)

class FirebaseDynamicLinks private constructor() {
    internal fun shorten(builder: DynamicLink.Builder): Task<ShortDynamicLink> = done {
        val link = requireNotNull(builder.link) { "link must be set" }
        val prefix = requireNotNull(builder.domainUriPrefix) { "domainUriPrefix must be set" }.trimEnd('/')
        var short: String
        do { short = "$prefix/${randomId(8)}" } while (links.containsKey(short))
        links[short] = link
        ShortDynamicLink(Uri.parse(short))
    }

    /** The deep link behind the short link the intent opened; null data when the intent holds none. */
    fun getDynamicLink(intent: Intent): Task<PendingDynamicLinkData?> =
        done { links[intent.data?.toString()]?.let { PendingDynamicLinkData(it) } }

    companion object {
        /**
         * Short links live only in this process's memory, so getDynamicLink resolves only links
         * shortened here since start, whereas the service resolves them from its servers.
         */
        internal val links = HashMap<String, Uri>()
        private val instance = FirebaseDynamicLinks()
        @JvmStatic fun getInstance() = instance
    }
}
