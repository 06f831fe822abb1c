/*
 * Shows agent records in a RecyclerView list and passes a tap on to the detail screen.
 * onCreateViewHolder inflates one item_agent_record row, ViewHolder keeps its four text views, and
 * onBindViewHolder fills them from records and sets the row's click. updateData swaps the whole
 * list, while addData appends a page and reports only the new positions.
 */
package com.lorvonix.employee.adapters

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.AgentDataDetailActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.AgentRecord

/** Binds AgentRecord rows and opens AgentDataDetailActivity with the tapped row's id and source. */
class AgentDataListAdapter(
    private var records: List<AgentRecord>
) : RecyclerView.Adapter<AgentDataListAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvCustomer: TextView = view.findViewById(R.id.tvCustomer)
        val tvMobile: TextView = view.findViewById(R.id.tvMobile)
        val tvCompany: TextView = view.findViewById(R.id.tvCompany)
        val tvCallingStatus: TextView = view.findViewById(R.id.tvCallingStatus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_agent_record, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val record = records[position]

        // Null fields get fallbacks: no customer shows "Unknown" and no mobile leaves the field
        // empty. With company null and location "Pune", the company line reads "- · Pune".
        holder.tvCustomer.text = record.customer ?: "Unknown"
        holder.tvMobile.text = record.mobile ?: ""
        holder.tvCompany.text = "${record.company ?: "-"} · ${record.location ?: "-"}"
        holder.tvCallingStatus.text = "${record.callingStatus ?: "-"} / ${record.callingSubStatus ?: "-"}"

        // The listener is set again on every bind because holders are recycled. The lambda
        // captures this row's record, so the intent carries the id and source of the row that was
        // tapped.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, AgentDataDetailActivity::class.java).apply {
                putExtra(AgentDataDetailActivity.EXTRA_RECORD_ID, record.id)
                putExtra(AgentDataDetailActivity.EXTRA_SOURCE, record.source)
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = records.size

    fun updateData(newRecords: List<AgentRecord>) {
        records = newRecords
        notifyDataSetChanged()
    }

    fun addData(newRecords: List<AgentRecord>) {
        // The size is read before appending. With 10 rows shown and 1 new record, rows are
        // inserted from position 10 with a count of 1.
        val startPosition = records.size
        records = records + newRecords
        notifyItemRangeInserted(startPosition, newRecords.size)
    }
}
