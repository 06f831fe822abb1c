/*
 * Presents FilesSepRecord items as rows inflated from item_files_sep_record, each filled from the
 * record at its position with fallback text for null fields. A tap opens FilesSepDetailActivity
 * with the record id under "files_sep_record_id", and a long press goes to onCallClick. Data
 * changes go through updateData, which replaces everything, or addData, which appends at the end.
 * Each of these calls the RecyclerView notify method that matches its change.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.FilesSepDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.FilesSepRecord

class FilesSepListAdapter(
    private var records: List<FilesSepRecord>,
    private val onCallClick: (FilesSepRecord) -> Unit
) : RecyclerView.Adapter<FilesSepListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView = view.findViewById(R.id.tvCustomer)
        val tvCompany: TextView = view.findViewById(R.id.tvCompany)
        val tvBankProduct: TextView = view.findViewById(R.id.tvBankProduct)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_files_sep_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]

        holder.tvCustomer.text = record.customer ?: "Unknown"
        holder.tvCompany.text = record.company ?: ""
        holder.tvBankProduct.text = "${record.bankName ?: "-"} · ${record.productName ?: "-"}"
        holder.tvStatus.text = record.statusName ?: "-"

        // Holders are reused, so this listener is set on every bind to point at the record now
        // shown.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, FilesSepDetailActivity::class.java).apply {
                putExtra("files_sep_record_id", record.id)
            }
            context.startActivity(intent)
        }
        // True marks the long press as handled, so no tap follows it.
        holder.itemView.setOnLongClickListener { onCallClick(record); true }
    }

    override fun getItemCount(): Int = records.size

    fun updateData(newRecords: List<FilesSepRecord>) {
        records = newRecords
        // notifyDataSetChanged rebinds every visible row, since no per-item difference is worked
        // out.
        notifyDataSetChanged()
    }

    fun addData(newRecords: List<FilesSepRecord>) {
        // The start position is taken before the append. For example, 8 existing rows and 3 new
        // ones give an inserted range of 8 to 10.
        val startPosition = records.size
        records = records + newRecords
        notifyItemRangeInserted(startPosition, newRecords.size)
    }
}
