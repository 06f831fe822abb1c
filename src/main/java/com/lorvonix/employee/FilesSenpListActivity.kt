/*
 * Connects the self-employed non-professional files to FilesListActivity, which drives search,
 * filters, paging and calls; this class gives the views, the adapter and permission code, and
 * wraps each reply of its list endpoint in a FilesPage with the page numbers and filter options.
 */
package com.lorvonix.employee

import com.lorvonix.employee.adapters.FilesSenpListAdapter
import com.lorvonix.employee.network.FilesSenpRecord
import com.lorvonix.employee.network.RetrofitClient

/** The self-employed (non-professional) files: search, filter by bank, product and status, page on scroll, call on long press. */
class FilesSenpListActivity : FilesListActivity<FilesSenpRecord, FilesSenpListAdapter>() {
    override val layoutId = R.layout.activity_files_senp_list
    override val listId = R.id.rvFilesSenpList
    override val requestCallPermissionCode = 2013

    override fun newAdapter(onCallClick: (FilesSenpRecord) -> Unit) = FilesSenpListAdapter(emptyList(), onCallClick)

    override fun FilesSenpListAdapter.show(records: List<FilesSenpRecord>, append: Boolean) =
        if (append) addData(records) else updateData(records)

    override fun contactOf(record: FilesSenpRecord) =
        Contact(record.customer ?: "Unknown", record.mobile.orEmpty(), record.databaseId)

    /**
     * Filters are passed through as given; null ids mean no filter, and the token already carries
     * its Bearer prefix.
     */
    override suspend fun fetch(token: String, page: Int, search: String?, bank: Int?, product: Int?, statusFilter: Int?) =
        RetrofitClient.apiService.getFilesSenpList(token, page, search, bank, product, statusFilter).let {
            FilesPage(it.success, it.records, it.page, it.totalPages, it.message, it.bankOptions, it.productOptions, it.statusOptions)
        }
}
