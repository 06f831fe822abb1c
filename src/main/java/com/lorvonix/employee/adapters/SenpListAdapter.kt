/*
 * Binds SenpRecord items to rows built from item_senp_record, one row per record in the list held
 * by the adapter. Each row shows customer, company, vintage year with gross turnover, and calling
 * status. Missing values show as "Unknown", empty text or "-". A tap opens SenpDetailActivity with
 * the record id as the "record_id" extra, and a long press hands the record to onCallClick.
 * updateData and addData change the list and tell RecyclerView which rows changed.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorvonix.employee.R
import com.lorvonix.employee.SenpDetailActivity
import com.lorvonix.employee.network.SenpRecord

/**
 * SenpListAdapter - SENP list adapter
 * Item: customer, company, vintage year, gross turnover, calling status.
 */
class SenpListAdapter(
    private var records: List<SenpRecord>,
    private val onCallClick: (SenpRecord) -> Unit
) : RecyclerView.Adapter<SenpListAdapter.ViewHolder>() {

    /**
     * Caches the row's four TextViews when the row is inflated, so recycled rows skip repeated
     * lookups.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView = view.findViewById(R.id.tvCustomer)
        val tvCompany: TextView = view.findViewById(R.id.tvCompany)
        val tvTurnover: TextView = view.findViewById(R.id.tvTurnover)
        val tvCallingStatus: TextView = view.findViewById(R.id.tvCallingStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_senp_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // position comes from RecyclerView and is valid only while records matches the last
        // notification sent.
        val record = records[position]
        holder.tvCustomer.text = record.customer ?: "Unknown"
        holder.tvCompany.text = record.company ?: ""
        // Either null field becomes "-", e.g. vintage 2015 with null turnover shows "Vintage: 2015
        // Turnover: -".
        holder.tvTurnover.text = "Vintage: ${record.vintageYear ?: "-"}  Turnover: ${record.grossTurnover ?: "-"}"
        holder.tvCallingStatus.text = "${record.callingStatus ?: "-"} / ${record.callingSubStatus ?: "-"}"

        // Reassigned on each bind so a recycled row opens the record it now shows, not the one it
        // held before.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, SenpDetailActivity::class.java).apply {
                putExtra("record_id", record.id)
            }
            context.startActivity(intent)
        }
        // Returning true marks the long press as handled, so the click listener is not triggered
        // too.
        holder.itemView.setOnLongClickListener { onCallClick(record); true }
    }

    override fun getItemCount(): Int = records.size

    fun updateData(newRecords: List<SenpRecord>) {
        records = newRecords
        // Triggers a full redraw of every visible row, because no positions are computed for the
        // new list.
        notifyDataSetChanged()
    }

    fun addData(newRecords: List<SenpRecord>) {
        // The old size is the first new position; e.g. 15 existing plus 5 new notifies positions
        // 15 to 19.
        val startPosition = records.size
        records = records + newRecords
        notifyItemRangeInserted(startPosition, newRecords.size)
    }
}
