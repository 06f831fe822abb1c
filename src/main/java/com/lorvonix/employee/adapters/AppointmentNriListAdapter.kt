package com.lorvonix.employee.adapters

import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lorvonix.employee.network.AppointmentNriRecord

// PLACEHOLDER: replaced when its tab lands
class AppointmentNriListAdapter(private var records: List<AppointmentNriRecord>, private val onCallClick: (AppointmentNriRecord) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    fun updateData(newRecords: List<AppointmentNriRecord>) { records = newRecords }
    fun addData(more: List<AppointmentNriRecord>) { records = records + more }
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(parent.context)) {}
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
    override fun getItemCount() = records.size
}
