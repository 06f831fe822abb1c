/*
 * Binds AppointmentSepRecord values to RecyclerView rows that show customer, mobile and creator. A
 * tap opens a detail screen, and a long press hands the record to onCallClick. The list can be
 * replaced with updateData or extended with addData.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.AppointmentSepDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.AppointmentSepRecord

class AppointmentSepListAdapter(
    private var records: List<AppointmentSepRecord>,
    private val onCallClick: (AppointmentSepRecord) -> Unit
) : RecyclerView.Adapter<AppointmentSepListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView   = view.findViewById(R.id.tvCustomer)
        val tvMobile: TextView     = view.findViewById(R.id.tvMobile)
        val tvCreatedBy: TextView  = view.findViewById(R.id.tvCreatedBy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_appointment_sep_record, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rec = records[position]
        holder.tvCustomer.text  = rec.customer  ?: "Unknown"
        holder.tvMobile.text    = "Mobile: ${rec.mobile ?: "-"}"
        holder.tvCreatedBy.text = "Created by: ${rec.createdBy ?: "-"}"

        holder.itemView.setOnClickListener {
            val ctx = holder.itemView.context
            ctx.startActivity(Intent(ctx, AppointmentSepDetailActivity::class.java).apply {
                // Only the record id is sent to the detail screen, under the key "record_id".
                putExtra("record_id", rec.id)
            })
        }
        // Returning true consumes the long press, so the row's tap handler does not also run.
        holder.itemView.setOnLongClickListener { onCallClick(rec); true }
    }

    override fun getItemCount() = records.size

    fun updateData(newRecords: List<AppointmentSepRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }

    /**
     * Appends a page of records by building a new combined list. With 20 rows shown and 10 added,
     * start is 20 and rows 20 to 29 are announced as inserted, leaving existing rows untouched.
     */
    fun addData(newRecords: List<AppointmentSepRecord>) {
        val start = records.size
        records = records + newRecords
        notifyItemRangeInserted(start, newRecords.size)
    }
}
