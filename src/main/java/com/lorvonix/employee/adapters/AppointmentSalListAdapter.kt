/*
 * Lists SAL appointment records in the same way as the EDU list: rows are inflated from
 * item_appointment_sal_record and bound by position from records. A tap starts
 * AppointmentSalDetailActivity with the record id, and a long press hands the record to
 * onCallClick. updateData replaces the rows and redraws them all, while addData appends after the
 * current rows.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.AppointmentSalDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.AppointmentSalRecord

/**
 * Binds SAL appointment rows: a tap opens AppointmentSalDetailActivity, a long press calls onCallClick.
 */
class AppointmentSalListAdapter(
    private var records: List<AppointmentSalRecord>,
    private val onCallClick: (AppointmentSalRecord) -> Unit
) : RecyclerView.Adapter<AppointmentSalListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView = view.findViewById(R.id.tvCustomer)
        val tvMobile: TextView = view.findViewById(R.id.tvMobile)
        val tvCreatedBy: TextView = view.findViewById(R.id.tvCreatedBy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_appointment_sal_record, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rec = records[position]
        holder.tvCustomer.text = rec.customer ?: "Unknown"
        holder.tvMobile.text = "Mobile: ${rec.mobile ?: "-"}"
        holder.tvCreatedBy.text = "Created by: ${rec.createdBy ?: "-"}"

        // Both listeners are reset on every bind because holders are recycled. Each one captures
        // rec, the record at this position.
        holder.itemView.setOnClickListener {
            val ctx = holder.itemView.context
            ctx.startActivity(Intent(ctx, AppointmentSalDetailActivity::class.java).apply {
                putExtra(AppointmentSalDetailActivity.EXTRA_RECORD_ID, rec.id)
            })
        }
        // Returning true marks the long press as handled, so no tap follows it.
        holder.itemView.setOnLongClickListener { onCallClick(rec); true }
    }

    override fun getItemCount() = records.size

    fun updateData(newRecords: List<AppointmentSalRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }

    fun addData(newRecords: List<AppointmentSalRecord>) {
        // The old size is where the new rows start: 10 rows shown plus 3 added notifies positions
        // 10 to 12.
        val start = records.size
        records = records + newRecords
        notifyItemRangeInserted(start, newRecords.size)
    }
}
