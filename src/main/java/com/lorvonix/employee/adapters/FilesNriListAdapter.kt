/*
 * Adapts FilesNriRecord values to RecyclerView rows that show customer, company, bank with
 * product, and status name. onBindViewHolder reattaches the tap handler, which opens
 * FilesNriDetailActivity with the record id, and the long-press handler, which calls onCallClick.
 * updateData replaces the list wholesale; addData grows it and notifies only the appended
 * positions.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.FilesNriDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.FilesNriRecord

class FilesNriListAdapter(
    private var records: List<FilesNriRecord>,
    private val onCallClick: (FilesNriRecord) -> Unit
) : RecyclerView.Adapter<FilesNriListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView    = view.findViewById(R.id.tvCustomer)
        val tvCompany: TextView     = view.findViewById(R.id.tvCompany)
        val tvBankProduct: TextView = view.findViewById(R.id.tvBankProduct)
        val tvStatus: TextView      = view.findViewById(R.id.tvStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_files_nri_record, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rec = records[position]
        holder.tvCustomer.text    = rec.customer ?: "Unknown"
        holder.tvCompany.text     = rec.company  ?: ""
        holder.tvBankProduct.text = "${rec.bankName ?: "-"} · ${rec.productName ?: "-"}"
        holder.tvStatus.text      = rec.statusName ?: "-"

        holder.itemView.setOnClickListener {
            val ctx = holder.itemView.context
            ctx.startActivity(Intent(ctx, FilesNriDetailActivity::class.java).apply {
                // The id goes out under "files_nri_record_id", so the intent carries only this one
                // extra and not the whole record.
                putExtra("files_nri_record_id", rec.id)
            })
        }
        holder.itemView.setOnLongClickListener { onCallClick(rec); true }
    }

    override fun getItemCount() = records.size

    /**
     * Stores the given list as is and calls notifyDataSetChanged, since no diff against the old
     * list is worked out.
     */
    fun updateData(newRecords: List<FilesNriRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }

    fun addData(newRecords: List<FilesNriRecord>) {
        val start = records.size
        // records + newRecords creates a new list instead of changing the old one, so a list
        // passed earlier to updateData is left as it was.
        records = records + newRecords
        notifyItemRangeInserted(start, newRecords.size)
    }
}
