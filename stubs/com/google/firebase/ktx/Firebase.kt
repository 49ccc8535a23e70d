// Stand-in for the Firebase Kotlin extensions' receiver (com.google.firebase.ktx.Firebase).
package com.google.firebase.ktx

object Firebase
