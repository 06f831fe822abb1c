/*
 * Shows AppointmentSenpRecord values as RecyclerView rows. onCreateViewHolder inflates a row,
 * onBindViewHolder fills its labels and wires the tap and long-press handlers, and updateData
 * swaps in a new list. The list passed in is the only state the adapter keeps.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.AppointmentSenpDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.AppointmentSenpRecord

/**
 * Each row shows one record. Tapping a row opens its detail screen; a long press calls onCallClick.
 */
class AppointmentSenpListAdapter(
    private var records: List<AppointmentSenpRecord>,
    private val onCallClick: (AppointmentSenpRecord) -> Unit
) : RecyclerView.Adapter<AppointmentSenpListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView = view.findViewById(R.id.tvCustomer)
        val tvMobile: TextView = view.findViewById(R.id.tvMobile)
        val tvCreatedBy: TextView = view.findViewById(R.id.tvCreatedBy)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_appointment_senp_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rec = records[position]
        // Null fields fall back to placeholders, so a record without a mobile shows "Mobile: -".
        holder.tvCustomer.text = rec.customer ?: "Unknown"
        holder.tvMobile.text = "Mobile: ${rec.mobile ?: "-"}"
        holder.tvCreatedBy.text = "Created by: ${rec.createdBy ?: "-"}"

        // Handlers are reset on each bind because holders are recycled; each closure captures the
        // record bound here, not one from an earlier position.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, AppointmentSenpDetailActivity::class.java)
            intent.putExtra("appointment_senp_record_id", rec.id)
            context.startActivity(intent)
        }
        // Returning true consumes the long press, so the tap handler does not also fire.
        holder.itemView.setOnLongClickListener { onCallClick(rec); true }
    }

    override fun getItemCount() = records.size

    fun updateData(newRecords: List<AppointmentSenpRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }
}
