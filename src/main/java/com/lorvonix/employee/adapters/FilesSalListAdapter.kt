/*
 * Binds a list of FilesSalRecord items to RecyclerView rows. Each row is inflated from
 * item_files_sal_record, ViewHolder caches its four text views, and onBindViewHolder fills them
 * from the record at that position. A tap opens FilesSalDetailActivity with the record's id, and a
 * long press hands the record to onCallClick. updateData swaps the whole list and addData appends
 * to it, and each is followed by the matching notify call so the rows stay in step with records.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.FilesSalDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.FilesSalRecord

class FilesSalListAdapter(
    private var records: List<FilesSalRecord>,
    private val onCallClick: (FilesSalRecord) -> Unit
) : RecyclerView.Adapter<FilesSalListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView = view.findViewById(R.id.tvCustomer)
        val tvCompany: TextView = view.findViewById(R.id.tvCompany)
        val tvBankProduct: TextView = view.findViewById(R.id.tvBankProduct)
        val tvStatus: TextView = view.findViewById(R.id.tvStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_files_sal_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]

        // Every field gets a value on each bind, falling back when null, so a recycled row never
        // keeps text from the record it showed before.
        holder.tvCustomer.text = record.customer ?: "Unknown"
        holder.tvCompany.text = record.company ?: ""
        holder.tvBankProduct.text = "${record.bankName ?: "-"} · ${record.productName ?: "-"}"
        holder.tvStatus.text = record.statusName ?: "-"

        // Listeners are set again on every bind because holders are recycled, so a tap always acts
        // on the record now shown.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, FilesSalDetailActivity::class.java).apply {
                putExtra("files_sal_record_id", record.id)
            }
            context.startActivity(intent)
        }
        // Returning true consumes the long press, so the tap listener does not also fire.
        holder.itemView.setOnLongClickListener { onCallClick(record); true }
    }

    override fun getItemCount(): Int = records.size

    fun updateData(newRecords: List<FilesSalRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }

    fun addData(newRecords: List<FilesSalRecord>) {
        // The old size is read before records is replaced. With 20 rows shown and 5 new ones, the
        // notice covers positions 20 to 24.
        val startPosition = records.size
        records = records + newRecords
        notifyItemRangeInserted(startPosition, newRecords.size)
    }
}
