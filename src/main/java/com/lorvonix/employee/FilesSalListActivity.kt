/*
 * Supplies the salaried-files screen to FilesListActivity: its layout, list id, adapter and
 * call-permission code, plus the mapping from the salaried list endpoint's reply to a FilesPage.
 * All search, filter, paging and calling behaviour comes from the base class.
 */
package com.lorvonix.employee

import com.lorvonix.employee.adapters.FilesSalListAdapter
import com.lorvonix.employee.network.FilesSalRecord
import com.lorvonix.employee.network.RetrofitClient

/** The salaried files: search, filter by bank, product and status, page on scroll, call on long press. */
class FilesSalListActivity : FilesListActivity<FilesSalRecord, FilesSalListAdapter>() {
    override val layoutId = R.layout.activity_files_sal_list
    override val listId = R.id.rvFilesSalList
    override val requestCallPermissionCode = 2011

    override fun newAdapter(onCallClick: (FilesSalRecord) -> Unit) = FilesSalListAdapter(emptyList(), onCallClick)

    override fun FilesSalListAdapter.show(records: List<FilesSalRecord>, append: Boolean) =
        if (append) addData(records) else updateData(records)

    /**
     * The name defaults to Unknown for the call toast and the contact; the database id is passed
     * through unchanged.
     */
    override fun contactOf(record: FilesSalRecord) =
        Contact(record.customer ?: "Unknown", record.mobile.orEmpty(), record.databaseId)

    override suspend fun fetch(token: String, page: Int, search: String?, bank: Int?, product: Int?, statusFilter: Int?) =
        RetrofitClient.apiService.getFilesSalList(token, page, search, bank, product, statusFilter).let {
            FilesPage(it.success, it.records, it.page, it.totalPages, it.message, it.bankOptions, it.productOptions, it.statusOptions)
        }
}
