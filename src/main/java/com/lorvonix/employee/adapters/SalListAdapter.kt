/*
 * Shows a list of SalRecord items in a RecyclerView, one row per record with customer, company,
 * gross and net salary, and calling status. onCreateViewHolder inflates each row, and
 * onBindViewHolder fills it from the current list. updateData replaces the whole list, and addData
 * appends to its end; each then sends the matching change notification. A tap opens
 * SalDetailActivity with the record's id under "record_id". A long press passes the record to the
 * onCallClick callback.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.lorvonix.employee.R
import com.lorvonix.employee.SalDetailActivity
import com.lorvonix.employee.network.SalRecord

/**
 * records is a var so updateData and addData can swap in a new list; rows are read from it by
 * position, so it must match what the adapter last notified.
 */
class SalListAdapter(
    private var records: List<SalRecord>,
    private val onCallClick: (SalRecord) -> Unit
) : RecyclerView.Adapter<SalListAdapter.ViewHolder>() {

    /**
     * Looks up the four row views once per inflated row, so each later bind only sets text.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView = view.findViewById(R.id.tvCustomer)
        val tvCompany: TextView = view.findViewById(R.id.tvCompany)
        val tvSalary: TextView = view.findViewById(R.id.tvSalary)
        val tvCallingStatus: TextView = view.findViewById(R.id.tvCallingStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sal_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]
        holder.tvCustomer.text = record.customer ?: "Unknown"
        holder.tvCompany.text = record.company ?: ""
        // Null amounts show as "-", e.g. gross 50000 with a null net gives "Gross: 50000  Net: -".
        holder.tvSalary.text = "Gross: ${record.grossSalary ?: "-"}  Net: ${record.netSalary ?: "-"}"
        holder.tvCallingStatus.text = "${record.callingStatus ?: "-"} / ${record.callingSubStatus ?: "-"}"

        // Listeners are set again on every bind because holders are recycled; each closure
        // captures the record bound at this moment.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, SalDetailActivity::class.java).apply {
                putExtra("record_id", record.id)
            }
            context.startActivity(intent)
        }
        // Returning true consumes the long press, so the tap handler does not also open the detail
        // screen.
        holder.itemView.setOnLongClickListener { onCallClick(record); true }
    }

    override fun getItemCount(): Int = records.size

    fun updateData(newRecords: List<SalRecord>) {
        records = newRecords
        // Redraws every row, since old and new lists are not compared.
        notifyDataSetChanged()
    }

    fun addData(newRecords: List<SalRecord>) {
        // An empty batch returns early, so no zero-length insert is announced.
        if (newRecords.isNotEmpty()) {
            val startPosition = records.size
            // Builds a new list instead of changing the old one; with 20 rows and 10 new, the
            // inserted range is positions 20 to 29.
            records = records + newRecords
            notifyItemRangeInserted(startPosition, newRecords.size)
        }
    }
}
