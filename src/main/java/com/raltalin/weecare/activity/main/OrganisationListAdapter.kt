package com.raltalin.weecare.activity.main

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.raltalin.weecare.R
import com.raltalin.weecare.activity.organisation.EditOrganisationActivity
import com.raltalin.weecare.activity.organisation.OrganisationActivity
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WETextView

/**
 * Rows of organisations: the user's own in the drawer (isSearch false, with the user's role) or
 * the results of a search (isSearch true, with the address).
 */
class OrganisationListAdapter(private var items: ArrayList<Organisation>, private val isSearch: Boolean) :
    RecyclerView.Adapter<OrganisationListAdapter.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_organisation, parent, false)
        return ViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val organisation = items[position]
        val name = holder.itemView.findViewById<WETextView>(R.id.organisation_item_name)
        val info = holder.itemView.findViewById<WETextView>(R.id.organisation_item_info)
        name.typeface = Fonts.boldFont

        // A blank organisation (no id yet) shows an empty row that opens nothing.
        if (organisation.id.isEmpty()) {
            name.text = ""
            info.text = ""
            holder.itemView.setOnClickListener(null)
            return
        }
        name.text = organisation.name
        info.text = if (isSearch) organisation.address else Organisation.getNameByRole(organisation.role)

        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            if (isSearch) {
                // A search result is opened as the shared instance, with no extras.
                Organisation.createInstance(organisation)
                context.startActivity(Intent(context, OrganisationActivity::class.java))
            } else {
                // As in MainActivity's rules panel: administrators edit, other roles view.
                val intent = if (organisation.role == Organisation.Role.ADMINISTRATOR) {
                    Intent(context, EditOrganisationActivity::class.java)
                } else {
                    Intent(context, OrganisationActivity::class.java)
                }
                intent.putExtra("organisation_id", organisation.id)
                intent.putExtra("role", organisation.role)
                context.startActivity(intent)
            }
        }
    }

    /**
     * Replaces the list reference; callers call notifyDataSetChanged afterwards.
     */
    fun setItems(newItems: ArrayList<Organisation>) {
        this.items = newItems
    }
}
