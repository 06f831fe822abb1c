/*
 * Lists FilesEduRecord values in a RecyclerView, each row showing customer, company, bank with
 * product, and status name. Tapping a row opens FilesEduDetailActivity with the record id, and a
 * long press passes the record to onCallClick. updateData and addData are the two ways to change
 * the shown list.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.FilesEduDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.FilesEduRecord

class FilesEduListAdapter(
    private var records: List<FilesEduRecord>,
    private val onCallClick: (FilesEduRecord) -> Unit
) : RecyclerView.Adapter<FilesEduListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView    = view.findViewById(R.id.tvCustomer)
        val tvCompany: TextView     = view.findViewById(R.id.tvCompany)
        val tvBankProduct: TextView = view.findViewById(R.id.tvBankProduct)
        val tvStatus: TextView      = view.findViewById(R.id.tvStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_files_edu_record, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val rec = records[position]
        holder.tvCustomer.text    = rec.customer ?: "Unknown"
        holder.tvCompany.text     = rec.company  ?: ""
        // Bank and product share one label, and each null is replaced by "-" on its own, so a
        // record with only a bank name still shows both slots.
        holder.tvBankProduct.text = "${rec.bankName ?: "-"} · ${rec.productName ?: "-"}"
        holder.tvStatus.text      = rec.statusName ?: "-"

        holder.itemView.setOnClickListener {
            val ctx = holder.itemView.context
            ctx.startActivity(Intent(ctx, FilesEduDetailActivity::class.java).apply {
                putExtra("files_edu_record_id", rec.id)
            })
        }
        holder.itemView.setOnLongClickListener { onCallClick(rec); true }
    }

    override fun getItemCount() = records.size

    fun updateData(newRecords: List<FilesEduRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }

    /**
     * With an empty list and a first page of 15, start is 0 and positions 0 to 14 are reported; an
     * empty page reports a zero-length range.
     */
    fun addData(newRecords: List<FilesEduRecord>) {
        val start = records.size
        records = records + newRecords
        notifyItemRangeInserted(start, newRecords.size)
    }
}
