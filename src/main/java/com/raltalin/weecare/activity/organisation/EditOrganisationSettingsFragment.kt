/*
 * Lets a user edit an organisation's resident and visitor distance rules and the visitor mask
 * requirement through four seek bars and a switch. The organisation arrives serialised in the
 * fragment's arguments, and onCreate keeps a copy. onViewCreated loads that copy into the controls
 * and then attaches listeners, which mark the form as modified. The save button writes the
 * controls back into the copy and passes it to the host EditOrganisationActivity. checkChange
 * reports unsaved edits and prompts the user to save or discard them.
 */
package com.raltalin.weecare.activity.organisation

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.SeekBar
import android.widget.Switch

import androidx.appcompat.widget.AppCompatImageView

import com.raltalin.weecare.R
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEFragment
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextView

import kotlin.jvm.JvmStatic

class EditOrganisationSettingsFragment : WEFragment(), SeekBar.OnSeekBarChangeListener {
    /**
     * The working copy set in onCreate. The save handler, the switch listener and setValue all
     * read and write this one instance, and saveChange receives it.
     */
    lateinit var organisation : Organisation
    /**
     * Set by any seek bar or switch change after the listeners are attached, and cleared by a
     * save; checkChange uses it to decide whether to prompt.
     */
    var isModified = false
    companion object {
        /**
         * Stores the organisation under the "organisation" key, which onCreate reads back, so the
         * fragment must be built here rather than with the bare constructor.
         */
        @JvmStatic
        fun newInstance(organisation : Organisation) : EditOrganisationSettingsFragment {
            val fragment = EditOrganisationSettingsFragment()
            val bundle = Bundle()
            bundle.putSerializable("organisation", organisation)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // Without arguments, organisation stays uninitialised and the first access in setValue
            // throws. The form edits its own copy, so changes the user discards leave the
            // activity's organisation as it was.
            organisation = (it.getSerializable("organisation") as Organisation).copy()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_edit_organisation_settings, container, false)
        view.findViewById<WETextView>(R.id.resident).setTypeface(Fonts.boldFont)
        view.findViewById<WETextView>(R.id.visitor).setTypeface(Fonts.boldFont)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Values load before any listener is attached, once per view, so loading alone does not
        // set isModified, and a later resume keeps the user's edits.
        setValue()
        setListener()
    }

    private fun setListener() {
        // The cast is done once so the click handler can call saveChange; it throws if the host is
        // not an EditOrganisationActivity.
        val editOrganisationActivity = activity as EditOrganisationActivity
        requireView().findViewById<WEButton>(R.id.save_settings_btn).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(p0: View?) {
                // Seek bar progress is zero-based, stored distances start at 1
                organisation.rulesResident.distWithMask = requireView().findViewById<SeekBar>(R.id.seek_bar_1).progress + 1
                organisation.rulesResident.distWithoutMask = requireView().findViewById<SeekBar>(R.id.seek_bar_2).progress + 1
                // For example, progress 4 on seek_bar_3 stores a visitor distance with mask of 5.
                organisation.rulesVisitor.distWithMask = requireView().findViewById<SeekBar>(R.id.seek_bar_3).progress + 1
                organisation.rulesVisitor.distWithoutMask = requireView().findViewById<SeekBar>(R.id.seek_bar_4).progress + 1
                organisation.rulesVisitor.maskRequired = requireView().findViewById<Switch>(R.id.switch_mask_required).isChecked
                // As the switch's listener does, a required mask clears the without-mask distance.
                if (organisation.rulesVisitor.maskRequired) organisation.rulesVisitor.distWithoutMask = 0
                // Cleared before saving so that a later checkChange does not prompt for edits that
                // were just saved.
                isModified = false
                editOrganisationActivity.saveChange(organisation)
            }

        })
        // The fragment itself listens to all four bars, and any progress change on them marks the
        // form modified.
        requireView().findViewById<SeekBar>(R.id.seek_bar_1).setOnSeekBarChangeListener(this)
        requireView().findViewById<SeekBar>(R.id.seek_bar_2).setOnSeekBarChangeListener(this)
        requireView().findViewById<SeekBar>(R.id.seek_bar_3).setOnSeekBarChangeListener(this)
        requireView().findViewById<SeekBar>(R.id.seek_bar_4).setOnSeekBarChangeListener(this)
        // Each toggle first restores the without-mask row to full opacity and enabled, then dims
        // and disables it if checked, so repeated toggling leaves no stale state. Unchecking does
        // not restore distWithoutMask, but the save handler rereads seek_bar_4.
        requireView().findViewById<Switch>(R.id.switch_mask_required).setOnCheckedChangeListener { _, isChecked ->
            organisation.rulesVisitor.maskRequired = isChecked
            requireView().findViewById<AppCompatImageView>(R.id.image4).alpha = 1f
            requireView().findViewById<WETextView>(R.id.without_mask_tx).alpha = 1f
            requireView().findViewById<WETextView>(R.id.value_1).alpha = 1f
            requireView().findViewById<WETextView>(R.id.value_2).alpha = 1f
            requireView().findViewById<WETextView>(R.id.value_3).alpha = 1f
            requireView().findViewById<SeekBar>(R.id.seek_bar_4).alpha = 1f
            requireView().findViewById<SeekBar>(R.id.seek_bar_4).isEnabled = true
            if (isChecked){
                requireView().findViewById<AppCompatImageView>(R.id.image4).alpha = 0.5f
                requireView().findViewById<WETextView>(R.id.without_mask_tx).alpha = 0.5f
                requireView().findViewById<WETextView>(R.id.value_1).alpha = 0.5f
                requireView().findViewById<WETextView>(R.id.value_2).alpha = 0.5f
                requireView().findViewById<WETextView>(R.id.value_3).alpha = 0.5f
                requireView().findViewById<SeekBar>(R.id.seek_bar_4).alpha = 0.5f
                requireView().findViewById<SeekBar>(R.id.seek_bar_4).isEnabled = false
                organisation.rulesVisitor.distWithoutMask = 0
            }
            isModified = true
        }

    }

    private fun setValue() {
        // Progress is one below the stored distance: a distance of 3 gives progress 2, and the
        // save handler adds the 1 back.
        requireView().findViewById<SeekBar>(R.id.seek_bar_1).progress = organisation.rulesResident.distWithMask - 1
        requireView().findViewById<SeekBar>(R.id.seek_bar_2).progress = organisation.rulesResident.distWithoutMask - 1
        requireView().findViewById<SeekBar>(R.id.seek_bar_3).progress = organisation.rulesVisitor.distWithMask - 1
        // When a mask is required, the stored without-mask distance is 0, so this assigns progress
        // -1.
        requireView().findViewById<SeekBar>(R.id.seek_bar_4).progress = organisation.rulesVisitor.distWithoutMask - 1
        requireView().findViewById<Switch>(R.id.switch_mask_required).isChecked = organisation.rulesVisitor.maskRequired
        // Same dimming as the switch listener's checked branch. It is repeated here because
        // assigning isChecked before the listeners exist does not run that listener.
        if (organisation.rulesVisitor.maskRequired){
            requireView().findViewById<AppCompatImageView>(R.id.image4).alpha = 0.5f
            requireView().findViewById<WETextView>(R.id.without_mask_tx).alpha = 0.5f
            requireView().findViewById<WETextView>(R.id.value_1).alpha = 0.5f
            requireView().findViewById<WETextView>(R.id.value_2).alpha = 0.5f
            requireView().findViewById<WETextView>(R.id.value_3).alpha = 0.5f
            requireView().findViewById<SeekBar>(R.id.seek_bar_4).alpha = 0.5f
            requireView().findViewById<SeekBar>(R.id.seek_bar_4).isEnabled = false
        }
        // Receptionists get a read-only form: every bar is disabled, the save button is gone and
        // the switch cannot be clicked.
        if (organisation.role == Organisation.Role.RECEPTIONIST){
            requireView().findViewById<SeekBar>(R.id.seek_bar_1).isEnabled = false
            requireView().findViewById<SeekBar>(R.id.seek_bar_2).isEnabled = false
            requireView().findViewById<SeekBar>(R.id.seek_bar_3).isEnabled = false
            requireView().findViewById<SeekBar>(R.id.seek_bar_4).isEnabled = false
            requireView().findViewById<WEButton>(R.id.save_settings_btn).visibility = View.GONE
            requireView().findViewById<Switch>(R.id.switch_mask_required).isClickable = false
        }
    }

    /**
     * The fromUser flag (p2) is ignored, so any progress change after the listeners are attached
     * counts as an edit.
     */
    override fun onProgressChanged(p0: SeekBar?, p1: Int, p2: Boolean) {
        isModified = true
    }

    /**
     * Required by the listener interface; touch start and stop need no handling.
     */
    override fun onStartTrackingTouch(p0: SeekBar?) {
    }

    override fun onStopTrackingTouch(p0: SeekBar?) {
    }

    /**
     * Returns isModified as it stands when called, before the user answers: true means a dialog
     * was shown, false means there are no unsaved edits and no dialog appears. The dialog choices
     * run later.
     */
    fun checkChange() : Boolean{
        val editOrganisationActivity = activity as EditOrganisationActivity
        if (isModified) {
            AlertDialog.Builder(context)
                .setMessage(getString(R.string.alert_save))
                .setPositiveButton(R.string.generic_save, DialogInterface.OnClickListener { dialogInterface, i ->
                    dialogInterface.dismiss()
                    // The save button's handler copies the sliders into the organisation and saves it.
                    requireView().findViewById<WEButton>(R.id.save_settings_btn).callOnClick()
                    isModified = false
                }).setNegativeButton(R.string.generic_no, DialogInterface.OnClickListener { dialogInterface, i ->
                    dialogInterface.dismiss()
                    // Discarding hides the activity's edit_organisation_ll container and pops this
                    // fragment; the edited copy is dropped.
                    val view = editOrganisationActivity.findViewById<FrameLayout>(R.id.edit_organisation_ll)
                    view.visibility = View.GONE
                    editOrganisationActivity.popFragment(editOrganisationActivity.findViewById<FrameLayout>(R.id.edit_organisation_ll))
                }).show()
        }
        return isModified
    }
}
