/*
 * Lists NRI appointment records for the screen that owns onCallClick. onCreateViewHolder inflates
 * item_appointment_nri_record, and onBindViewHolder fills its three text views by position and
 * makes a tap pass the row's record to the callback. updateData is the only way to change the
 * rows: it replaces the list and redraws every row.
 */
package com.lorvonix.employee.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.R
import com.lorvonix.employee.network.AppointmentNriRecord

/**
 * Each row shows one NRI appointment record. Tapping a row hands its record to onCallClick, which
 * places the call (the NRI appointments have no detail screen).
 */
class AppointmentNriListAdapter(
    private var records: List<AppointmentNriRecord>,
    private val onCallClick: (AppointmentNriRecord) -> Unit
) : RecyclerView.Adapter<AppointmentNriListAdapter.ViewHolder>() {

    /** Views of one row, looked up once per holder. */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView = view.findViewById(R.id.tvCustomer)
        val tvMobile: TextView = view.findViewById(R.id.tvMobile)
        val tvCreatedBy: TextView = view.findViewById(R.id.tvCreatedBy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_appointment_nri_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rec = records[position]
        // Null fields fall back to "Unknown" for the name and "-" after the labels, so a record
        // with only a name shows "Mobile: -" and "Created by: -".
        holder.tvCustomer.text = rec.customer ?: "Unknown"
        holder.tvMobile.text = "Mobile: ${rec.mobile ?: "-"}"
        holder.tvCreatedBy.text = "Created by: ${rec.createdBy ?: "-"}"

        // Holders are recycled, so the listener is replaced on every bind and captures this row's
        // record.
        holder.itemView.setOnClickListener { onCallClick(rec) }
    }

    override fun getItemCount() = records.size

    /**
     * notifyDataSetChanged redraws every row, which fits a fresh search or filter result where any
     * row may differ.
     */
    fun updateData(newRecords: List<AppointmentNriRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }
}
