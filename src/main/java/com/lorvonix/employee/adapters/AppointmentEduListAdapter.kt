package com.lorvonix.employee.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.network.AppointmentEduRecord

// PLACEHOLDER: replaced when its tab lands
class AppointmentEduListAdapter(private var records: List<AppointmentEduRecord>, private val onCallClick: (AppointmentEduRecord) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    fun updateData(newRecords: List<AppointmentEduRecord>) { records = newRecords }
    fun addData(more: List<AppointmentEduRecord>) { records = records + more }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    override fun getItemCount() = records.size
}
