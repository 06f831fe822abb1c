/*
 * Binds FilesListActivity to education records: it names the layout, list view and adapter, and
 * copies each reply from the education list endpoint into a FilesPage, while the base class does
 * the searching, filtering, paging and calling.
 */
package com.lorvonix.employee

import com.lorvonix.employee.adapters.FilesEduListAdapter
import com.lorvonix.employee.network.FilesEduRecord
import com.lorvonix.employee.network.RetrofitClient

/** The education files: search, filter by bank, product and status, page on scroll, call on long press. */
class FilesEduListActivity : FilesListActivity<FilesEduRecord, FilesEduListAdapter>() {
    override val layoutId = R.layout.activity_files_edu_list
    override val listId = R.id.rvFilesEduList
    /**
     * Compared with the request code in the base class's permission callback; the other list
     * screens use other values.
     */
    override val requestCallPermissionCode = 2019

    override fun newAdapter(onCallClick: (FilesEduRecord) -> Unit) = FilesEduListAdapter(emptyList(), onCallClick)

    override fun FilesEduListAdapter.show(records: List<FilesEduRecord>, append: Boolean) =
        if (append) addData(records) else updateData(records)

    /**
     * A missing mobile becomes an empty string, which placeCall rejects with a toast naming the
     * customer.
     */
    override fun contactOf(record: FilesEduRecord) =
        Contact(record.customer ?: "Unknown", record.mobile.orEmpty(), record.databaseId)

    override suspend fun fetch(token: String, page: Int, search: String?, bank: Int?, product: Int?, statusFilter: Int?) =
        RetrofitClient.apiService.getFilesEduList(token, page, search, bank, product, statusFilter).let {
            FilesPage(it.success, it.records, it.page, it.totalPages, it.message, it.bankOptions, it.productOptions, it.statusOptions)
        }
}
