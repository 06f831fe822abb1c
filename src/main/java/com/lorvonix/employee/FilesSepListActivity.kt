/*
 * Plugs the self-employed professional files into FilesListActivity: the layout, RecyclerView,
 * adapter and call-permission code come from here, and each reply from its list endpoint becomes a
 * FilesPage, while loading, searching, filtering and calling run in the base class.
 */
package com.lorvonix.employee

import com.lorvonix.employee.adapters.FilesSepListAdapter
import com.lorvonix.employee.network.FilesSepRecord
import com.lorvonix.employee.network.RetrofitClient

/** The self-employed professional files: search, filter by bank, product and status, page on scroll, call on long press. */
class FilesSepListActivity : FilesListActivity<FilesSepRecord, FilesSepListAdapter>() {
    override val layoutId = R.layout.activity_files_sep_list
    override val listId = R.id.rvFilesSepList
    /**
     * Used by the base class both to request CALL_PHONE and to recognize the matching grant
     * result; a result with any other code is ignored.
     */
    override val requestCallPermissionCode = 2015

    override fun newAdapter(onCallClick: (FilesSepRecord) -> Unit) = FilesSepListAdapter(emptyList(), onCallClick)

    override fun FilesSepListAdapter.show(records: List<FilesSepRecord>, append: Boolean) =
        if (append) addData(records) else updateData(records)

    override fun contactOf(record: FilesSepRecord) =
        Contact(record.customer ?: "Unknown", record.mobile.orEmpty(), record.databaseId)

    override suspend fun fetch(token: String, page: Int, search: String?, bank: Int?, product: Int?, statusFilter: Int?) =
        RetrofitClient.apiService.getFilesSepList(token, page, search, bank, product, statusFilter).let {
            FilesPage(it.success, it.records, it.page, it.totalPages, it.message, it.bankOptions, it.productOptions, it.statusOptions)
        }
}
