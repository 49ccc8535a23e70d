/*
 * Shows and edits an organisation's visitor rules: a mask-required switch and two seek bars for
 * the distance with and without a mask. newInstance packs the Organisation into the arguments,
 * onCreate reads it back, and onResume wires the listeners before pushing the stored values into
 * the widgets. Each widget change writes straight into organisation.rulesVisitor, with distances
 * kept as seek bar progress plus one. The save button hands control to the hosting
 * NewOrganisationActivity through saveStep4.
 */
package com.raltalin.weecare.activity.organisation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import android.widget.Switch

import androidx.appcompat.widget.AppCompatImageView

import com.raltalin.weecare.R
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEFragment
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextView

class NewOrganisationVisitorFragment : WEFragment(), SeekBar.OnSeekBarChangeListener {
    /**
     * Assigned only in onCreate from the arguments, so the fragment must be built through
     * newInstance; reading it unassigned throws.
     */
    lateinit var organisation: Organisation

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @return A new instance of fragment NewOrganisationVisitorFragment.
         */
        @JvmStatic
        fun newInstance(organisation: Organisation) =
            NewOrganisationVisitorFragment().apply {
                arguments = Bundle().apply {
                    // The key must match the one read back in onCreate.
                    putSerializable("organisation", organisation)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            organisation = it.getSerializable("organisation") as Organisation
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The container is passed only for layout parameters; the fragment manager attaches the
        // view itself.
        val v = inflater.inflate(R.layout.fragment_new_organisation_visitor, container, false)

        v.findViewById<WETextView>(R.id.visitor).typeface = Fonts.boldFont

        return v
    }

    override fun onResume() {
        super.onResume()
        setListener()

        setValue()
    }

    private fun setValue() {
        // Zero counts as unset, so it is raised to 1 and the bar's progress becomes 0; a stored 3,
        // for example, shows as progress 2.
        if (organisation.rulesVisitor.distWithMask == 0) {
            organisation.rulesVisitor.distWithMask = 1
        }

        requireView().findViewById<SeekBar>(R.id.seek_bar_3).progress =
            organisation.rulesVisitor.distWithMask - 1

        if (organisation.rulesVisitor.distWithoutMask == 0) {
            organisation.rulesVisitor.distWithoutMask = 1
        }

        requireView().findViewById<SeekBar>(R.id.seek_bar_4).progress =
            organisation.rulesVisitor.distWithoutMask - 1

        // This runs after seek_bar_4 is set. When a mask is required, distWithoutMask was 0 and
        // became 1 above; checking the switch fires its listener, which sets it back to 0. If the
        // switch were set first, the later progress change would leave 1. A false value leaves the
        // switch untouched.
        if (organisation.rulesVisitor.maskRequired) {
            requireView().findViewById<Switch>(R.id.switch_required_mask).isChecked = true
        }
    }

    private fun setListener() {
        // The cast throws ClassCastException if the fragment is hosted by any other activity.
        val activity = activity as NewOrganisationActivity
        requireView().findViewById<WEButton>(R.id.save_visitor_btn).setOnClickListener {
            activity.saveStep4()
        }

        // Attached before setValue: its progress sets pass through onProgressChanged, which stores
        // the same distance back, and its switch set dims the without-mask controls.
        requireView().findViewById<SeekBar>(R.id.seek_bar_3).setOnSeekBarChangeListener(this)
        requireView().findViewById<SeekBar>(R.id.seek_bar_4).setOnSeekBarChangeListener(this)

        requireView().findViewById<Switch>(R.id.switch_required_mask)
            .setOnCheckedChangeListener { _, isChecked ->
                organisation.rulesVisitor.maskRequired = isChecked

                // Every without-mask control is restored to full first, so unchecking undoes the
                // dimming applied below.
                requireView().findViewById<AppCompatImageView>(R.id.image2).alpha = 1F
                requireView().findViewById<WETextView>(R.id.without_mask_tx).alpha = 1F
                requireView().findViewById<WETextView>(R.id.value_1).alpha = 1F
                requireView().findViewById<WETextView>(R.id.value_2).alpha = 1F
                requireView().findViewById<WETextView>(R.id.value_3).alpha = 1F
                requireView().findViewById<SeekBar>(R.id.seek_bar_4).alpha = 1F
                requireView().findViewById<SeekBar>(R.id.seek_bar_4).isEnabled = true

                if (isChecked) {
                    requireView().findViewById<AppCompatImageView>(R.id.image2).alpha = 0.5F
                    requireView().findViewById<WETextView>(R.id.without_mask_tx).alpha = 0.5F
                    requireView().findViewById<WETextView>(R.id.value_1).alpha = 0.5F
                    requireView().findViewById<WETextView>(R.id.value_2).alpha = 0.5F
                    requireView().findViewById<WETextView>(R.id.value_3).alpha = 0.5F
                    requireView().findViewById<SeekBar>(R.id.seek_bar_4).alpha = 0.5F
                    requireView().findViewById<SeekBar>(R.id.seek_bar_4).isEnabled = false

                    // While a mask is required, 0 stands for no without-mask distance.
                    organisation.rulesVisitor.distWithoutMask = 0
                } else {
                    // Back to the distance the seek bar shows.
                    organisation.rulesVisitor.distWithoutMask =
                        requireView().findViewById<SeekBar>(R.id.seek_bar_4).progress + 1
                }
            }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // The incoming bar is matched by id. This also runs for progress set in code, since
        // fromUser is not checked. For example, dragging seek_bar_3 to progress 4 stores a
        // distance of 5.
        if (seekBar != null && seekBar.id == requireView().findViewById<SeekBar>(R.id.seek_bar_3).id) {
            organisation.rulesVisitor.distWithMask = progress + 1
        }

        if (seekBar != null && seekBar.id == requireView().findViewById<SeekBar>(R.id.seek_bar_4).id) {
            organisation.rulesVisitor.distWithoutMask = progress + 1
        }
    }

    /**
     * Nothing happens on touch start or stop because onProgressChanged already stores every
     * change.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {
    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {
    }
}
