/*
 * Shows one organisation's residents, visitors or pending requests as a searchable list, with the
 * view chosen by an int extra read in onCreate. While the screen is resumed, a main-looper handler
 * calls loadList every 5 seconds, and loadList asks OrganisationHandler for either the member list
 * or the request list. The success callbacks store the new list and rerun buildFilter with the
 * current search text, so the adapter always gets the members matching that text. onPause drops
 * the handler to end the loop. An add_ll overlay, opened from the menu and closed by back, holds
 * the add and QR buttons.
 */
package com.raltalin.weecare.activity.organisation

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.Member
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEActivity
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextInputEditText
import com.raltalin.weecare.commons.components.WETextView
import com.raltalin.weecare.network.OrganisationHandler
import java.lang.ref.WeakReference

class MembersListActivity : WEActivity(), OrganisationHandler.OrganisationRequestListener, OrganisationHandler.OrganisationListenerInfo {

    // Properties.
    private lateinit var memberListAdapter          : MemberListAdapter
    /**
     * Source list that every search runs over; replaced on each successful load, while the adapter
     * only receives filtered copies.
     */
    private var membersList                         : ArrayList<Member>                 =  arrayListOf()
    private var filterMembersList                   : ArrayList<Member>                 =  arrayListOf()
    lateinit var organisation                       : Organisation
    /**
     * 0 shows residents (also the default when the extra is missing), 1 visitors and 2 requests;
     * loadList and the menu both branch on it.
     */
    private var type                                : Int                               =  0
    /**
     * Stays true only for type 0; it picks residents or visitors in getMemberList and becomes the
     * 0 or 1 "type" extra for the add screens.
     */
    private var residentView                        : Boolean                           =  true

    // Override functions.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupActivity(R.layout.activity_members_list, R.string.organisations, true)

        // Set before the title and setRecyclerView, which both read it; onOrganisationMembers
        // later writes the full member list back onto this instance.
        this.organisation = Organisation.getInstance()
        supportActionBar?.title = "${this.organisation.name} ${getString(R.string.generic_residents)}"
        this.type = intent.getIntExtra(EditOrganisationActivity.TYPE, 0)

        if (this.type == 1) {
            this.residentView                       = false
            supportActionBar?.title                 = "${this.organisation.name} ${getString(R.string.generic_visitors)}"
            findViewById<WETextView>(R.id.add_title).text   = getString(R.string.add_visitor)
            findViewById<WEButton>(R.id.add_btn).text       = getString(R.string.new_visitor)
        } else if (this.type == 2) {
            this.residentView                       = false
            findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.VISIBLE
            supportActionBar?.title = "${this.organisation.name} ${getString(R.string.generic_request)}"
        }
        // Runs after type is known and organisation is set, because the adapter is built with
        // organisation.id.
        setRecyclerView()
        setListener()
    }

    override fun onResume() {
        super.onResume()
        findViewById<ConstraintLayout>(R.id.wait_ll).visibility     = View.VISIBLE
        // A new Handler is made on each resume because onPause sets the field to null.
        this.handler                                                = Handler(Looper.getMainLooper())
        // Reloads the list every 5 seconds until the handler is cleared in onPause.
        this.handler?.post(object : Runnable {
            override fun run() {
                this@MembersListActivity.loadList()
                // handler is read when run executes, so once onPause has cleared it no further
                // reload is queued.
                handler?.postDelayed(this, 5000)
            }
        })
    }

    // Properties functions.
    fun loadList() {
        // Types 0 and 1 both fetch members and differ only later in getMemberList; any other
        // value, in practice 2, fetches requests. The WeakReference does not keep the activity
        // reachable while a request is pending.
        if (this.type == 1 || this.type == 0) {
            OrganisationHandler.getOrganisationMember(WeakReference(this), this.organisation.id)
        } else {
            OrganisationHandler.getRequestOrganisation(WeakReference(this), this.organisation.id)
        }
    }

    private fun setRecyclerView() {
        // Built around the still-empty membersList; later results reach the adapter through
        // setItems in filterMember.
        this.memberListAdapter = MemberListAdapter(this.membersList, this.organisation.id)
        findViewById<RecyclerView>(R.id.rv_members).run {
            addItemDecoration(DividerItemDecoration(applicationContext, DividerItemDecoration.VERTICAL))
            adapter         = memberListAdapter
            layoutManager   = LinearLayoutManager(applicationContext)
        }
        this.memberListAdapter.notifyDataSetChanged()
    }

    private fun setListener() {
        findViewById<WEButton>(R.id.cancel_btn).setOnClickListener {
            onBackPressed()
        }

        findViewById<WEButton>(R.id.add_btn).setOnClickListener {
            val intent  = Intent(this, AddResidentActivity::class.java)
            // In the request view residentView is false, so 1 is sent there as well.
            intent.putExtra("type", if (residentView) 0 else 1)
            startActivity(intent)
        }

        findViewById<WEButton>(R.id.add_qr_btn).setOnClickListener {
            val intent = Intent(this, ScannerMemberActivity::class.java)
            intent.putExtra("type", if (residentView) 0 else 1)
            intent.putExtra("organisation_id", organisation.id)
            startActivity(intent)
        }

        // Every edit reruns the filter against the latest loaded list, so a reload does not lose
        // the typed search.
        findViewById<WETextInputEditText>(R.id.search_member).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                buildFilter(s)
            }
        })

        findViewById<AppCompatImageView>(R.id.find_image).setOnClickListener {
            // Reruns the same filter on the current text without needing an edit.
            buildFilter(findViewById<WETextInputEditText>(R.id.search_member).editableText)
        }
    }

    /**
     * Builds two search forms from the text. A digit whose neighbours are both non-digits gets a
     * leading 0, so "bed 3" becomes "bed 03" while "bed 12" stays as is. For "a5", index 1 is '5'
     * with 'a' before and nothing after, giving "a05". Empty text skips the loop and yields two
     * empty strings, which every name contains, so the whole list is shown.
     */
    private fun buildFilter(text : Editable) {
        // Digits standing alone get a leading "0".
        val search                  = StringBuilder()
        for (index in 0 until text.length) {
            val current             : String    = text[index].toString()
            val lastString          : String?   = if (index == 0) null                  else text[index - 1].toString()
            val nextString          : String?   = if (index < text.length - 1) text[index + 1].toString()    else null

            // Each check is on a one-character string, so it only tests whether that single
            // character is a digit.
            val currentNumber       : Boolean   = TextUtils.isDigitsOnly(current)
            val lastNumber          : Boolean   = lastString?.let { TextUtils.isDigitsOnly(it) } ?: false
            val nextNumber          : Boolean   = nextString?.let { TextUtils.isDigitsOnly(it) } ?: false

            if (currentNumber && !lastNumber && !nextNumber) {
                search.append("0" + current)
            } else {
                search.append(current)
            }
        }
        // Only the padded form is lowercased here; filterMember lowercases both forms again before
        // comparing.
        val paddedFilter            = search.toString().lowercase()
        val filterName              = text.toString()
        this.filterMember(paddedFilter, filterName)
    }

    /**
     * Keeps, in their original order, the members whose name or surname contains either the padded
     * or the raw text, ignoring case. With input "Bed 3", a name "Bed 03" matches only through the
     * padded "bed 03". A fresh list is built on each call, so the list handed to the adapter
     * earlier is not modified.
     */
    private fun filterMember(paddedFilter: String, filterName: String) {
        this.filterMembersList = arrayListOf()

        this.membersList.forEach {
            if (it.name.lowercase().contains(paddedFilter.lowercase()) ||
                it.name.lowercase().contains(filterName.lowercase()) ||
                it.surname.lowercase().contains(paddedFilter.lowercase()) ||
                it.surname.lowercase().contains(filterName.lowercase())) {
                    this.filterMembersList.add(it)
            }
        }
        this.memberListAdapter.setItems(this.filterMembersList)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_member, menu)
        val addItem     = menu!!.findItem(R.id.item_1)

        // The request view has nothing to add, so the add item is hidden there.
        if (this.type == 2) {
            addItem.isVisible       = false
        }
        val img                 = ContextCompat.getDrawable(applicationContext, R.drawable.ic_add_user)
        // The icon is tinted white with SRC_ATOP before it is set on the item.
        img?.setColorFilter(ContextCompat.getColor(applicationContext, R.color.colorWhite), PorterDuff.Mode.SRC_ATOP)
        addItem.icon            = img

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.item_1 -> {
                // Opens the add overlay and hides the soft keyboard if a view currently has focus.
                findViewById<ConstraintLayout>(R.id.add_ll).visibility  = View.VISIBLE
                val input                                               = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                val focus                                               = currentFocus
                if (focus != null) {
                    input.hideSoftInputFromWindow(focus.windowToken, 0)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // The queued reload goes with the handler, so onResume starts a single loop again.
        this.handler?.removeCallbacksAndMessages(null)
        this.handler        = null
    }

    override fun onStop() {
        super.onStop()
        // Setting the text fires afterTextChanged, and the empty search restores the full list for
        // the next visit.
        findViewById<WETextInputEditText>(R.id.search_member).setText("")
        if (findViewById<ConstraintLayout>(R.id.add_ll).isVisible) {
            findViewById<ConstraintLayout>(R.id.add_ll).visibility  = View.GONE
        }
    }

    override fun onBackPressed() {
        // Back closes the add overlay first and leaves the screen only when the overlay is already
        // hidden.
        if (findViewById<ConstraintLayout>(R.id.add_ll).isVisible) {
            findViewById<ConstraintLayout>(R.id.add_ll).visibility  = View.GONE
        } else {
            super.onBackPressed()
        }
    }

    /**
     * These callbacks are required by the listener interfaces but need no handling on this screen.
     */
    override fun onOrganisationInfo(success: Boolean, organisation: Organisation) {

    }

    override fun onOrganisationResponseRequest(success: Boolean) {

    }

    override fun onCheckOrganisationRequest(requestExists: Boolean) {

    }

    override fun onSendInviteRequest(success: Boolean) {

    }

    override fun onUserOrganisationList(success: Boolean, list: ArrayList<Organisation>) {

    }

    override fun onOrganisationGetRequest(success: Boolean, memberList: ArrayList<Member>) {
        // The wait view is hidden even when the request fails, and on failure the previous list
        // stays in place.
        findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.GONE
        if (success) {
            // Both fields refer to the same response list here, until the search text in the field
            // filters it again.
            this.membersList            = memberList
            this.filterMembersList      = memberList
            // Reapplies the current search so the adapter shows the new requests filtered like
            // before.
            this.buildFilter(findViewById<WETextInputEditText>(R.id.search_member).editableText)
        }
    }

    override fun onOrganisationMembers(success: Boolean, memberList: ArrayList<Member>) {
        findViewById<ConstraintLayout>(R.id.wait_ll).visibility = View.GONE
        if (success) {
            // The full list is stored on the organisation first. getMemberList(residentView) then
            // returns only residents or only visitors, which the search text in the field filters.
            this.organisation.memberList = memberList
            this.filterMembersList      = this.membersList
            this.membersList            = this.organisation.getMemberList(residentView)
            // Filters the freshly split list with the text still in the search field.
            this.buildFilter(findViewById<WETextInputEditText>(R.id.search_member).editableText)
        }
    }
}
