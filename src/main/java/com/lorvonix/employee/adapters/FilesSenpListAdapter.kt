/*
 * Shows FilesSenpRecord items in a RecyclerView, using rows inflated from item_files_senp_record.
 * onBindViewHolder copies customer, company, bank with product, and status into the cached text
 * views. A tap starts FilesSenpDetailActivity with the id under "files_senp_record_id", and a long
 * press passes the record to the owner's onCallClick. The list lives in one mutable reference:
 * updateData replaces it with a full refresh, while addData appends to it and reports only the
 * inserted range.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.FilesSenpDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.FilesSenpRecord

class FilesSenpListAdapter(
    private var records: List<FilesSenpRecord>,
    private val onCallClick: (FilesSenpRecord) -> Unit
) : RecyclerView.Adapter<FilesSenpListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView = view.findViewById(R.id.tvCustomer)
        val tvCompany: TextView = view.findViewById(R.id.tvCompany)
        val tvBankProduct: TextView = view.findViewById(R.id.tvBankProduct)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_files_senp_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]

        holder.tvCustomer.text = record.customer ?: "Unknown"
        holder.tvCompany.text = record.company ?: ""
        // Each missing part shows as "-". A record with no bank but a product named P reads "- ·
        // P".
        holder.tvBankProduct.text = "${record.bankName ?: "-"} · ${record.productName ?: "-"}"
        holder.tvStatus.text = record.statusName ?: "-"

        // The click listener captures this bind's record, and rebinding replaces it, so recycled
        // holders never open a stale id.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, FilesSenpDetailActivity::class.java).apply {
                putExtra("files_senp_record_id", record.id)
            }
            context.startActivity(intent)
        }
        // Returning true consumes the long press, so the click listener does not also run.
        holder.itemView.setOnLongClickListener { onCallClick(record); true }
    }

    override fun getItemCount(): Int = records.size

    fun updateData(newRecords: List<FilesSenpRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }

    fun addData(newRecords: List<FilesSenpRecord>) {
        val startPosition = records.size
        // The + operator builds a new list, so neither the old list nor newRecords is changed. The
        // rows shown become the old ones followed by the new.
        records = records + newRecords
        notifyItemRangeInserted(startPosition, newRecords.size)
    }
}
