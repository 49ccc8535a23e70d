/*
 * Exercises the profile screens for a signed-in user: editing the name, changing the password, the
 * profile QR code, the terms page and logout. Each check reads back where the change lands: in
 * prefs, in the Firestore user document or in the Firebase Auth session. The start and click
 * helpers idle afterwards, so posted and asynchronous work has run before the assertions.
 */
package com.raltalin.weecare.activity.menu

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageView
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.raltalin.weecare.R
import com.raltalin.weecare.TestSupport
import com.raltalin.weecare.TestSupport.idle
import com.raltalin.weecare.activity.login.LoginOrRegisterActivity
import com.raltalin.weecare.preferences.PrefsHandler
import com.raltalin.weecare.preferences.PrefsHandler.StringPref
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ProfileJobsTest {
    @Before fun setUp() = TestSupport.reset()

    private fun <T : Activity> start(cls: Class<T>) = Robolectric.buildActivity(cls).setup().get().also { idle() }
    private fun Activity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); idle() }
    private fun user() = FirebaseAuth.getInstance().currentUser
    /**
     * Reads the Firestore user document for uid, taking result directly, so the read must already
     * have completed.
     */
    private fun stored(uid: String) = FirebaseFirestore.getInstance().collection("users").document(uid).get().result

    /**
     * Enters the new password twice, with a trailing space in the repeat, then confirms in the
     * re-authentication dialog with the address and the given current password. The returned
     * activity finishes only when the current password is right.
     */
    private fun changePassword(current: String): Activity = start(ProfileActivity::class.java).apply {
        type(R.id.password_value, "newSecret99"); type(R.id.repeat_password_value, "newSecret99 ")
        click(R.id.change_password_btn)
        val d = ShadowAlertDialog.getLatestDialog() as AlertDialog
        d.findViewById<EditText>(R.id.email_value).setText("anna@example.com")
        d.findViewById<EditText>(R.id.password_value).setText(current)
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
    }

    @Test fun profileQrCodeAndTerms() {
        val uid = TestSupport.signedInUser()
        var a = start(ProfileActivity::class.java)
        assertEquals("Anna", a.findViewById<EditText>(R.id.name_value).text.toString())
        a.type(R.id.name_value, "Annalisa")
        // Saving finishes the screen and writes the new name to both prefs and the user document.
        a.click(R.id.save_btn)
        assertTrue(a.isFinishing)
        assertEquals("Annalisa", PrefsHandler.getStringPref(StringPref.NAME, ""))
        assertEquals("Annalisa", stored(uid)["name"])

        assertFalse(changePassword("wrong123").isFinishing)
        assertEquals("Wrong email or password", ShadowToast.getTextOfLatestToast())
        assertTrue(changePassword("secret123").isFinishing)
        // Signing out and back in with the new password must return the same uid, which shows the
        // change reached the account.
        FirebaseAuth.getInstance().signOut()
        FirebaseAuth.getInstance().signInWithEmailAndPassword("anna@example.com", "newSecret99"); idle()
        assertEquals(uid, user()?.uid)

        val qr = start(ProfileQrCodeActivity::class.java)
        assertEquals("Annalisa Rossi", qr.supportActionBar!!.title)
        // Copies the QR bitmap's pixels row by row, using the width as stride, and decodes them
        // with ZXing; the decoded text must be the user's uid.
        val bmp = (qr.findViewById<ImageView>(R.id.user_qr_code).drawable as BitmapDrawable).bitmap
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        assertEquals(uid, QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))).text)

        val terms = start(TermsActivity::class.java)
        // The terms page loads the bundled HTML asset, which must exist and be non-empty.
        assertEquals("file:///android_asset/file_eng.html", shadowOf(terms.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
        assertTrue(terms.assets.open("file_eng.html").available() > 0)

        a = start(ProfileActivity::class.java)
        // Logout clears the session, blanks pushToken in the user document, clears the name pref
        // and hands over to LoginOrRegisterActivity.
        a.click(R.id.btn_logout)
        assertNull(user())
        assertEquals("", stored(uid)["pushToken"])
        assertTrue(a.isFinishing)
        assertEquals(LoginOrRegisterActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertEquals("", PrefsHandler.getStringPref(StringPref.NAME, ""))
    }
}
