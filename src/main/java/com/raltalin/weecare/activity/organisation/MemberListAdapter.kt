/*
 * Shows an organisation's members in a RecyclerView, one member_item row per Member, with the full
 * name in bold, a role icon and a status line whose colour depends on the status.
 * onCreateViewHolder stores the parent's context, which onBindViewHolder and the row click
 * listener later use, so a view holder must be created before any row is bound. Tapping a row that
 * is not pending opens MemberActivity with that member attached. setItems swaps in a new list and
 * redraws every row.
 */
package com.raltalin.weecare.activity.organisation

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.raltalin.weecare.R
import com.raltalin.weecare.commons.Member
import com.raltalin.weecare.commons.Organisation
import com.raltalin.weecare.commons.components.Fonts
import com.raltalin.weecare.commons.components.WETextView

class MemberListAdapter (private var items: ArrayList<Member>, idOrganisation: String):
    RecyclerView.Adapter<MemberListAdapter.ViewHolder>() {

    val idOrganisation = idOrganisation
    /**
     * Set on each onCreateViewHolder call; reading it before the first call throws
     * UninitializedPropertyAccessException.
     */
    lateinit var context:Context

    open class ViewHolder(itemView: View?) : RecyclerView.ViewHolder(itemView!!)

    class ViewHolderMember(itemView: View) : ViewHolder(itemView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MemberListAdapter.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        context = parent.context
        val view = inflater.inflate(R.layout.member_item, parent, false)
        return ViewHolderMember(
            view
        )
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: MemberListAdapter.ViewHolder, position: Int) {

        val member = items[position]

        holder.itemView.findViewById<WETextView>(R.id.member_name).text = member.name + " " + member.surname
        holder.itemView.findViewById<WETextView>(R.id.member_name).typeface = Fonts.boldFont

        val statusName = member.getNameStatus(member.status)

        // Rows are recycled, so the icon is cleared first; otherwise a row that last showed an
        // administrator could keep the admin icon for a member with another role.
        holder.itemView.findViewById<AppCompatImageView>(R.id.icon_member).setImageDrawable(null)
        if (member.role == Organisation.Role.ADMINISTRATOR) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.icon_member).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_admin));
        }

        if (member.role == Organisation.Role.RECEPTIONIST) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.icon_member).setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_receptionist));
        }
        holder.itemView.findViewById<WETextView>(R.id.member_status).text = statusName
        // The default colour is set on every bind, and the icon is made visible below, so colours
        // and visibility from a recycled row do not carry over.
        holder.itemView.findViewById<WETextView>(R.id.member_status).setTextColor(ContextCompat.getColor(context, R.color.colorText))

        holder.itemView.findViewById<AppCompatImageView>(R.id.member_icon).visibility = View.VISIBLE
        // A WAIT_TO_DELETE status is shown in the danger colour and WAIT_TO_RESPONSE in the
        // primary colour; PENDING keeps the default colour but hides member_icon, which still
        // keeps its space because it is INVISIBLE, not GONE.
        if (member.status==Member.Status.WAIT_TO_DELETE) {
            holder.itemView.findViewById<WETextView>(R.id.member_status).setTextColor(ContextCompat.getColor(context, R.color.colorDanger))
        } else if (member.status==Member.Status.WAIT_TO_RESPONSE) {
            holder.itemView.findViewById<WETextView>(R.id.member_status).setTextColor(ContextCompat.getColor(context, R.color.colorPrimary))
        } else if (member.status== Member.Status.PENDING) {
            holder.itemView.findViewById<AppCompatImageView>(R.id.member_icon).visibility = View.INVISIBLE
        }

        holder.itemView.setOnClickListener {

            // Pending members do nothing on tap; any other status opens the detail screen.
            if (member.status!= Member.Status.PENDING) {
                val intent = Intent(context, MemberActivity::class.java)
                intent.putExtra("member", member)
                context.startActivity(intent)
            }
        }
    }

    /**
     * The adapter keeps a reference to the given list, and notifyDataSetChanged rebinds all rows.
     */
    fun setItems(newItems:ArrayList<Member>) {
        this.items = newItems
        notifyDataSetChanged()
    }
}
