/*
 * Lists EDU appointment records and routes the two gestures on a row. A tap starts
 * AppointmentEduDetailActivity with the record id, and a long press goes to the onCallClick
 * callback that the owning screen supplies. Rows are bound by position from records. updateData
 * replaces that list and redraws everything, while addData extends it and tells the RecyclerView
 * only about the appended positions.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.AppointmentEduDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.AppointmentEduRecord

/**
 * Each row shows one EDU appointment record. Tapping a row opens its detail screen; a long press
 * hands the record to onCallClick, which places the call.
 */
class AppointmentEduListAdapter(
    private var records: List<AppointmentEduRecord>,
    private val onCallClick: (AppointmentEduRecord) -> Unit
) : RecyclerView.Adapter<AppointmentEduListAdapter.ViewHolder>() {

    /** Views of one row, looked up once per holder. */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView = view.findViewById(R.id.tvCustomer)
        val tvMobile: TextView = view.findViewById(R.id.tvMobile)
        val tvCreatedBy: TextView = view.findViewById(R.id.tvCreatedBy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_appointment_edu_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rec = records[position]
        // Each line falls back when a field is null: "Unknown" for the name, and "-" after the
        // Mobile and Created by labels.
        holder.tvCustomer.text = rec.customer ?: "Unknown"
        holder.tvMobile.text = "Mobile: ${rec.mobile ?: "-"}"
        holder.tvCreatedBy.text = "Created by: ${rec.createdBy ?: "-"}"

        // Holders are recycled, so both listeners are replaced on every bind and capture this
        // row's record.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            context.startActivity(Intent(context, AppointmentEduDetailActivity::class.java).apply {
                putExtra(AppointmentEduDetailActivity.EXTRA_RECORD_ID, rec.id)
            })
        }
        // Returning true consumes the long press, so the tap listener does not also fire and open
        // the detail.
        holder.itemView.setOnLongClickListener { onCallClick(rec); true }
    }

    override fun getItemCount() = records.size

    /** Replaces the whole list and redraws every row. */
    fun updateData(newRecords: List<AppointmentEduRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }

    /** Appends one page of rows after the ones shown. */
    fun addData(newRecords: List<AppointmentEduRecord>) {
        val start = records.size
        // records + newRecords builds a new list and leaves the old one unchanged. start is the
        // old size, so after 10 rows a page of 2 is inserted at positions 10 and 11.
        records = records + newRecords
        notifyItemRangeInserted(start, newRecords.size)
    }
}
