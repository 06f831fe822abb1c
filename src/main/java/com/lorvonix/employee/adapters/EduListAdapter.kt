/*
 * Renders EduRecord values as RecyclerView rows showing customer, company and calling status. A
 * tap opens EduDetailActivity with the record id, and a long press calls onCallClick. updateData
 * replaces the list and redraws all rows, while addData appends and announces only the new range.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.EduDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.EduRecord

class EduListAdapter(
    private var records: List<EduRecord>,
    private val onCallClick: (EduRecord) -> Unit
) : RecyclerView.Adapter<EduListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView     = view.findViewById(R.id.tvCustomer)
        val tvCompany: TextView      = view.findViewById(R.id.tvCompany)
        val tvCallingStatus: TextView = view.findViewById(R.id.tvCallingStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_edu_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rec = records[position]

        holder.tvCustomer.text = rec.customer ?: "Unknown"
        // A missing company leaves the label empty instead of showing a placeholder.
        holder.tvCompany.text  = rec.company  ?: ""
        // Status and sub-status share one label, and each is replaced by "-" on its own when null.
        holder.tvCallingStatus.text = "${rec.callingStatus ?: "-"} / ${rec.callingSubStatus ?: "-"}"

        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, EduDetailActivity::class.java)
            intent.putExtra("record_id", rec.id)
            context.startActivity(intent)
        }
        holder.itemView.setOnLongClickListener { onCallClick(rec); true }
    }

    override fun getItemCount() = records.size

    fun updateData(newRecords: List<EduRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }

    /**
     * startPosition is read before the list grows, because after the append records.size would
     * point past the new rows.
     */
    fun addData(newRecords: List<EduRecord>) {
        val startPosition = records.size
        records = records + newRecords
        notifyItemRangeInserted(startPosition, newRecords.size)
    }
}
