/*
 * Adapts FilesListActivity to NRI files: the subclass only chooses the layout, RecyclerView id,
 * adapter and permission code, and turns each reply of the NRI list endpoint into a FilesPage that
 * the base class reads for rows, paging and filter options.
 */
package com.lorvonix.employee

import com.lorvonix.employee.adapters.FilesNriListAdapter
import com.lorvonix.employee.network.FilesNriRecord
import com.lorvonix.employee.network.RetrofitClient

/** The NRI files: search, filter by bank, product and status, page on scroll, call on long press. */
class FilesNriListActivity : FilesListActivity<FilesNriRecord, FilesNriListAdapter>() {
    override val layoutId = R.layout.activity_files_nri_list
    override val listId = R.id.rvFilesNriList
    override val requestCallPermissionCode = 2017

    override fun newAdapter(onCallClick: (FilesNriRecord) -> Unit) = FilesNriListAdapter(emptyList(), onCallClick)

    /**
     * Append mode calls addData and a fresh load calls updateData; the base class picks which
     * through its own append flag.
     */
    override fun FilesNriListAdapter.show(records: List<FilesNriRecord>, append: Boolean) =
        if (append) addData(records) else updateData(records)

    override fun contactOf(record: FilesNriRecord) =
        Contact(record.customer ?: "Unknown", record.mobile.orEmpty(), record.databaseId)

    override suspend fun fetch(token: String, page: Int, search: String?, bank: Int?, product: Int?, statusFilter: Int?) =
        RetrofitClient.apiService.getFilesNriList(token, page, search, bank, product, statusFilter).let {
            FilesPage(it.success, it.records, it.page, it.totalPages, it.message, it.bankOptions, it.productOptions, it.statusOptions)
        }
}
