/*
 * Shows the resident settings step, where two seek bars set distWithMask and distWithoutMask on
 * the Organisation passed in the fragment arguments. Seek bar progress starts at zero while the
 * distances start at one, so progress is always the distance minus one and back. setValue raises a
 * zero distance to 1 before showing it, so a new organisation starts at the lowest position. The
 * save button only calls saveStep3 on NewOrganisationActivity.
 */
package com.raltalin.weecare.activity.organisation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.SeekBar
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.WEFragment
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WEButton
import com.raltalin.weecare.commons.components.WETextView

class NewOrganisationResidentFragment : WEFragment(), SeekBar.OnSeekBarChangeListener {

    /**
     * Assigned only when arguments exist. A fragment created without newInstance would throw
     * UninitializedPropertyAccessException at the first use in onResume.
     */
    lateinit var organisation: Organisation

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val args = arguments
        if (args != null) {
            organisation = args.getSerializable(ORGANISATION) as Organisation
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(
            R.layout.fragment_new_organisation_resident,
            container,
            false)

        view.findViewById<WETextView>(R.id.resident).typeface = Fonts.boldFont;

        return view
    }

    /**
     * Values are pushed into the bars before the listeners are attached.
     */
    override fun onResume() {
        super.onResume()
        setValue()
        setListener()
    }

    private fun setValue() {

        // Zero is treated as unset. For example, distWithMask 0 becomes 1 and shows as progress 0,
        // and distWithMask 5 shows as progress 4.
        if (organisation.rulesResident.distWithMask == 0) {
            organisation.rulesResident.distWithMask = 1
        }
        this.requireView().findViewById<SeekBar>(R.id.seek_bar_1).progress = organisation.rulesResident.distWithMask - 1

        if (organisation.rulesResident.distWithoutMask == 0) {
            organisation.rulesResident.distWithoutMask = 1
        }
        this.requireView().findViewById<SeekBar>(R.id.seek_bar_2).progress = organisation.rulesResident.distWithoutMask - 1


    }

    /**
     * Runs on every resume, but each setter replaces the previous listener rather than adding one.
     */
    private fun setListener() {

        val activity = activity as NewOrganisationActivity

        this.requireView().findViewById<WEButton>(R.id.save_resident_btn).setOnClickListener {
            activity.saveStep3()
        }

        this.requireView().findViewById<SeekBar>(R.id.seek_bar_1).setOnSeekBarChangeListener(this)
        this.requireView().findViewById<SeekBar>(R.id.seek_bar_2).setOnSeekBarChangeListener(this)
    }



    /**
     * Both bars share this listener, so the view id tells which distance to update. fromUser is
     * ignored, so progress set in code is also written back. For example, progress 3 stores
     * distance 4.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {

        if (seekBar != null && seekBar.id == this.requireView().findViewById<SeekBar>(R.id.seek_bar_1).id) {
            organisation.rulesResident.distWithMask = progress + 1
        }
        if (seekBar != null && seekBar.id == this.requireView().findViewById<SeekBar>(R.id.seek_bar_2).id) {
            organisation.rulesResident.distWithoutMask = progress + 1
        }

    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}

    companion object {
        /**
         * The same key is used to write the argument in newInstance and to read it in onCreate.
         */
        private const val ORGANISATION = "organisation"

        @JvmStatic
        fun newInstance(organisation: Organisation): NewOrganisationResidentFragment {
            val fragment = NewOrganisationResidentFragment()
            val args = Bundle()
            // putSerializable requires Organisation to be Serializable, and the cast in onCreate
            // relies on the same key.
            args.putSerializable(ORGANISATION, organisation)
            fragment.arguments = args
            return fragment
        }
    }
}
