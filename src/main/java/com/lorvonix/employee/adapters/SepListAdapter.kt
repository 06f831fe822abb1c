/*
 * Lists SepRecord items in a RecyclerView, one row per record from item_sep_record. Each row shows
 * customer, company, a professional type label and calling status. onBindViewHolder turns the raw
 * typeProfessional code into a short label, and any other value, including null, becomes "-". A
 * tap starts SepDetailActivity with the record id in "record_id", and a long press calls
 * onCallClick with the record. updateData swaps the whole list, while addData appends a non-empty
 * batch and reports only the new range.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorvonix.employee.R
import com.lorvonix.employee.SepDetailActivity
import com.lorvonix.employee.network.SepRecord

/**
 * SepListAdapter - SEP list adapter
 * Item: customer, company, professional type (doctor-prof or ca-prof), calling status.
 */
class SepListAdapter(
    private var records: List<SepRecord>,
    private val onCallClick: (SepRecord) -> Unit
) : RecyclerView.Adapter<SepListAdapter.ViewHolder>() {

    /**
     * Holds the four TextViews found once at inflation time, so binding a recycled row only sets
     * text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView = view.findViewById(R.id.tvCustomer)
        val tvCompany: TextView = view.findViewById(R.id.tvCompany)
        val tvProfessionalType: TextView = view.findViewById(R.id.tvProfessionalType)
        val tvCallingStatus: TextView = view.findViewById(R.id.tvCallingStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sep_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Indexes the current list directly, so records must already hold whatever change was last
        // notified.
        val record = records[position]
        holder.tvCustomer.text = record.customer ?: "Unknown"
        holder.tvCompany.text = record.company ?: ""
        // Only the exact strings "doctor-prof" and "ca-prof" map to labels; any other spelling or
        // null falls to "-".
        val typeLabel = when (record.typeProfessional) {
            "doctor-prof" -> "Doctor"
            "ca-prof" -> "CA"
            else -> "-"
        }
        holder.tvProfessionalType.text = "Type: $typeLabel"
        // Each null part shows as "-", e.g. status "Connected" with null sub-status gives
        // "Connected / -".
        holder.tvCallingStatus.text = "${record.callingStatus ?: "-"} / ${record.callingSubStatus ?: "-"}"

        // Set on every bind because holders are reused; the closure captures the record for this
        // position.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, SepDetailActivity::class.java).apply {
                putExtra("record_id", record.id)
            }
            context.startActivity(intent)
        }
        // true consumes the long press so the row's tap action does not also run.
        holder.itemView.setOnLongClickListener { onCallClick(record); true }
    }

    override fun getItemCount(): Int = records.size

    fun updateData(newRecords: List<SepRecord>) {
        records = newRecords
        // Everything is redrawn because the old and new lists are not compared.
        notifyDataSetChanged()
    }

    fun addData(newRecords: List<SepRecord>) {
        // Skipping an empty batch avoids announcing an insert of zero rows.
        if (newRecords.isNotEmpty()) {
            val startPosition = records.size
            // Concatenation makes a new list; with 8 rows plus 4 new, rows 8 to 11 are reported
            // inserted.
            records = records + newRecords
            notifyItemRangeInserted(startPosition, newRecords.size)
        }
    }
}
