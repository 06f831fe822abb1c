/*
 * Shows PartnerRecord items in rows inflated from item_partner_record, with name, mobile, partner
 * type with branch location, and calling status. The constructor takes no callback and no
 * long-press listener is set, so the only row action is a tap. That tap opens
 * PartnerDetailActivity with the id under "partner_record_id". updateData replaces the list and
 * refreshes all rows, while addData appends and notifies only the new range.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.PartnerDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.PartnerRecord

class PartnerListAdapter(
    private var records: List<PartnerRecord>
) : RecyclerView.Adapter<PartnerListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvName)
        val tvMobile: TextView = view.findViewById(R.id.tvMobile)
        val tvPartnerTypeLocation: TextView = view.findViewById(R.id.tvPartnerTypeLocation)
        val tvCallingStatus: TextView = view.findViewById(R.id.tvCallingStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_partner_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]

        holder.tvName.text = record.name ?: "Unknown"
        holder.tvMobile.text = record.mobile ?: ""
        // Each missing part becomes "-". A partner with type T and no branch reads "T · -".
        holder.tvPartnerTypeLocation.text = "${record.partnerType ?: "-"} · ${record.branchLocation ?: "-"}"
        holder.tvCallingStatus.text = record.callingStatus ?: "-"
        // Visibility is set on every bind, because a holder hidden for one record would otherwise
        // stay hidden when reused for a record that has a status. Null, empty or whitespace-only
        // statuses are hidden, so the "-" fallback above is never seen.
        holder.tvCallingStatus.visibility = if (record.callingStatus.isNullOrBlank()) View.GONE else View.VISIBLE

        // Rebound each time so the tap always carries the id of the record now shown.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, PartnerDetailActivity::class.java).apply {
                putExtra("partner_record_id", record.id)
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = records.size

    fun updateData(newRecords: List<PartnerRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }

    fun addData(newRecords: List<PartnerRecord>) {
        // Read before the append. With 15 rows and 4 new ones, positions 15 to 18 are reported as
        // inserted.
        val startPosition = records.size
        records = records + newRecords
        notifyItemRangeInserted(startPosition, newRecords.size)
    }
}
