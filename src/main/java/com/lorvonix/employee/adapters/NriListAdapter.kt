/*
 * Lists NriRecord items in rows inflated from item_nri_record, each showing customer, company and
 * a combined calling status. Unlike the other list adapters here, it has no addData, so the list
 * changes only through updateData's full replacement and refresh. A tap opens NriDetailActivity
 * with the id under "record_id", and a long press passes the record to onCallClick.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.NriDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.NriRecord

class NriListAdapter(
    private var records: List<NriRecord>,
    private val onCallClick: (NriRecord) -> Unit
) : RecyclerView.Adapter<NriListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView = view.findViewById(R.id.tvCustomer)
        val tvCompany: TextView = view.findViewById(R.id.tvCompany)
        val tvCallingStatus: TextView = view.findViewById(R.id.tvCallingStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_nri_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]

        holder.tvCustomer.text = record.customer ?: "Unknown"
        holder.tvCompany.text = record.company ?: ""
        // Each status part falls back to "-" on its own. Status S with no sub-status shows "S /
        // -".
        holder.tvCallingStatus.text = "${record.callingStatus ?: "-"} / ${record.callingSubStatus ?: "-"}"

        // Set on every bind so a recycled holder opens the record it now displays.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, NriDetailActivity::class.java).apply {
                putExtra("record_id", record.id)
            }
            context.startActivity(intent)
        }
        // Returning true consumes the long press, so the tap listener is not also triggered.
        holder.itemView.setOnLongClickListener { onCallClick(record); true }
    }

    override fun getItemCount(): Int = records.size

    fun updateData(newRecords: List<NriRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }
}
