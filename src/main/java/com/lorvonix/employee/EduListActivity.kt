/*
 * Shows a paged, searchable and filterable list of records fetched from an API, and places a phone
 * call when a row is tapped. Every fetch goes through loadEduList, which sends the search text and
 * the applied filter fields and then either replaces the list or appends a page. Three things
 * trigger a fetch: scrolling near the bottom, typing in the search box (debounced by 400 ms), and
 * confirming or resetting the filter dialog. Replies from fresh loads also refresh the option
 * lists that the dialog's spinners show. In every spinner, row 0 is a label and option i sits at
 * row i+1.
 */
package com.lorvonix.employee

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorvonix.employee.adapters.EduListAdapter
import com.lorvonix.employee.network.EduRecord
import com.lorvonix.employee.network.FilterOption
import com.lorvonix.employee.network.RetrofitClient

import java.util.Calendar

import kotlinx.coroutines.launch

/**
 * The paging state, the filter fields and loadGeneration live here and are read and written only
 * on the main thread, from listeners and lifecycleScope coroutines.
 */
class EduListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var btnFilter: Button
    private lateinit var tvLoading: TextView
    private lateinit var adapter: EduListAdapter
    /**
     * Sent to the API as "Bearer $token". The value comes from the "token" intent extra, then from
     * the "api_token" preference, then the empty string.
     */
    private var token: String = ""
    /**
     * Together with searchRunnable, this debounces search. Only the last runnable posted within
     * 400 ms of a text change runs.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null
    /**
     * Both values are set from each successful reply. Scrolling asks for another page only while
     * currentPage < totalPages.
     */
    private var currentPage = 1
    private var totalPages = 1
    /**
     * Set only for append loads and cleared in their finally block, so a second next-page request
     * cannot start while one is running.
     */
    private var isLoadingMore = false
    /** Counts fresh loads; a reply to an earlier load, or to one of its pages, is dropped. */
    private var loadGeneration = 0

    // Applied filters
    private var fPincode: String? = null
    /**
     * The Int filters hold option ids parsed from FilterOption.id. Null means the spinner's label
     * row was chosen.
     */
    private var fCallingStatus: Int? = null
    private var fCallingSubStatus: Int? = null
    /**
     * The date filters are stored as year-month-day, the reverse of the dd-mm-yyyy text shown in
     * the dialog.
     */
    private var fDateFrom: String? = null
    private var fDateTo: String? = null
    private var fCallbackDateFrom: String? = null
    private var fCallbackDateTo: String? = null
    private var fInstitute: Int? = null
    private var fStudents: Int? = null
    private var fCompanyType: Int? = null

    // Filter options (populated from API)
    private var callingStatusOptions: List<FilterOption> = emptyList()
    /**
     * Unlike the other option lists, this one is filled only by the dialog's sub-status request.
     * It is cleared when the calling status goes back to its label row.
     */
    private var callingSubStatusOptions: List<FilterOption> = emptyList()
    private var instituteOptions: List<FilterOption> = emptyList()
    private var studentsOptions: List<FilterOption> = emptyList()
    private var companyTypeOptions: List<FilterOption> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edu_list)

        recyclerView = findViewById(R.id.rvEduList)
        etSearch = findViewById(R.id.etSearch)
        btnFilter = findViewById(R.id.btnFilter)
        tvLoading = findViewById(R.id.tvLoading)
        // Both the missing extra and a missing preference fall through to the empty string, so
        // token is never null.
        token = intent.getStringExtra("token")
            ?: getSharedPreferences("lorvonix_prefs", MODE_PRIVATE).getString("api_token", "") ?: ""

        // Tapping a row hands that record to placeCall.
        adapter = EduListAdapter(emptyList()) { record -> placeCall(record) }
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Only downward scrolls count. For example, with 50 items, the first visible item
                // at 40 and 8 rows on screen, 48 >= 45 triggers a load of currentPage + 1.
                if (dy > 0 && !isLoadingMore && currentPage < totalPages) {
                    val total = layoutManager.itemCount
                    if (layoutManager.childCount + layoutManager.findFirstVisibleItemPosition() >= total - 5) {
                        // The current search text goes with the request so the appended page
                        // matches the list already shown.
                        loadEduList(etSearch.text?.toString(), currentPage + 1, append = true)
                    }
                }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit cancels the pending search, so typing "abc" quickly results in one
                // load for "abc", 400 ms after the last key.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { loadEduList(s?.toString(), page = 1, append = false) }
                searchHandler.postDelayed(searchRunnable!!, 400)
            }
        })

        btnFilter.setOnClickListener { showFilterDialog() }
        // The first load has no search text and starts at page 1.
        loadEduList()
    }

    /**
     * There are three outcomes. A blank number shows a toast. A missing CALL_PHONE permission
     * stores the record and asks for it. Otherwise the contact is recorded in
     * CallSession.pendingContact and a direct ACTION_CALL to a tel: URI starts.
     */
    private fun placeCall(record: EduRecord) {
        val number = record.mobile
        if (number.isNullOrBlank()) {
            Toast.makeText(this, "No phone number for ${record.customer ?: "this record"}", Toast.LENGTH_SHORT).show()
            return
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            pendingCallRecord = record
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE)
            return
        }
        CallSession.pendingContact = (Contact(name = record.customer ?: "Unknown", number = number))
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
    }

    /**
     * Holds the tapped record while the permission dialog is open, so the call can be retried once
     * the result arrives.
     */
    private var pendingCallRecord: EduRecord? = null

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            // An empty result array, which Android returns when the request is cancelled, counts
            // as denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            val record = pendingCallRecord
            // The record is cleared before the retry. A denial therefore forgets it, and the retry
            // in placeCall checks the permission again.
            pendingCallRecord = null
            if (granted && record != null) {
                placeCall(record)
            } else {
                Toast.makeText(this, "Call permission is required to place calls.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * A fresh load (append false) shows "Loading..." and replaces the adapter data. An append load
     * fetches the given page and adds its rows to the end. Failures go to tvLoading for fresh
     * loads and to a toast for appends.
     */
    private fun loadEduList(
        search: String? = null,
        page: Int = 1,
        append: Boolean = false
    ) {
        if (!append) { tvLoading.visibility = View.VISIBLE; tvLoading.text = "Loading..." }
        else isLoadingMore = true
        // Fresh loads bump the counter and appends reuse it. For example, if an append starts
        // under generation 3 and the user then searches (generation 4), the append's reply sees 3
        // != 4 and is discarded.
        val generation = if (append) loadGeneration else ++loadGeneration

        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getEduList(
                    token = "Bearer $token",
                    page = page,
                    search = search,
                    pincode = fPincode,
                    callingStatus = fCallingStatus,
                    callingSubStatus = fCallingSubStatus,
                    dateFrom = fDateFrom,
                    dateTo = fDateTo,
                    callbackDateFrom = fCallbackDateFrom,
                    callbackDateTo = fCallbackDateTo,
                    institute = fInstitute,
                    students = fStudents,
                    companyType = fCompanyType
                )
                // The finally block still runs after this return, so a discarded append still
                // clears isLoadingMore.
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    val records = response.records ?: emptyList()
                    // If the reply omits the page, the requested page is used. If it omits
                    // totalPages, that equals currentPage, which stops further paging.
                    currentPage = response.page ?: page
                    totalPages = response.totalPages ?: currentPage
                    if (append) adapter.addData(records) else {
                        adapter.updateData(records)
                        // The "No records found" text stays hidden unless the page came back
                        // empty.
                        tvLoading.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                        tvLoading.text = "No records found"
                    }
                    // Populate filter options
                    response.callingStatusOptions?.let { if (it.isNotEmpty()) callingStatusOptions = it.mapNotNull { o -> o.id?.let { id -> FilterOption(id, o.label ?: o.calling_status ?: "-") } } }
                    // Each option list is replaced only by a non-empty reply, so a reply without
                    // options keeps the earlier ones. Calling-status entries with no id were
                    // dropped above, and their label falls back to calling_status and then "-".
                    response.instituteOptions?.let { if (it.isNotEmpty()) instituteOptions = it }
                    response.studentsOptions?.let { if (it.isNotEmpty()) studentsOptions = it }
                    response.companyTypeOptions?.let { if (it.isNotEmpty()) companyTypeOptions = it }
                    // Sub-status options are populated when callingStatus is selected
                } else {
                    // A failed append keeps the rows already shown and only shows a toast.
                    if (!append) {
                        tvLoading.visibility = View.VISIBLE
                        tvLoading.text = response.message ?: "Failed to load records"
                    } else {
                        Toast.makeText(this@EduListActivity, response.message ?: "Failed to load more", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Exceptions from superseded loads are ignored in the same way as their replies.
                if (generation != loadGeneration) return@launch
                if (!append) { tvLoading.visibility = View.VISIBLE; tvLoading.text = "Error: ${e.message}" }
                else Toast.makeText(this@EduListActivity, "Error loading more: ${e.message}", Toast.LENGTH_SHORT).show()
            } finally { if (append) isLoadingMore = false }
        }
    }

    /**
     * Row 0 is emptyLabel and options follow in order. preselect, idOrNull and
     * updateCallbackVisibility all rely on this offset of one.
     */
    private fun spinnerAdapterFor(options: List<FilterOption>, emptyLabel: String): ArrayAdapter<String> {
        val items = mutableListOf(emptyLabel)
        items.addAll(options.map { it.label })
        return ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
    }

    /**
     * Builds the dialog's views in code, prefilled from the applied filter fields. Only Search and
     * Reset change those fields; Cancel leaves them unchanged. Both Search and Reset then reload
     * page 1.
     */
    private fun showFilterDialog() {
        val density = resources.displayMetrics.density
        // Converts dp to pixels. At density 2.0, pad is 32 px and gap is 24 px.
        val pad = (16 * density).toInt()
        val gap = (12 * density).toInt()
        val scrollView = ScrollView(this)
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scrollView.addView(container)

        // Pincode
        val etPincode = EditText(this).apply { hint = "6 digits"; inputType = android.text.InputType.TYPE_CLASS_NUMBER; setText(fPincode ?: "") }
        addLabel(container, gap, "Pincode"); container.addView(etPincode)

        // Calling Status
        val spCallingStatus = Spinner(this).apply {
            adapter = spinnerAdapterFor(callingStatusOptions, "All")
        }
        addLabel(container, gap, "Calling Status"); container.addView(spCallingStatus)

        // Calling Sub Status
        val spCallingSubStatus = Spinner(this).apply {
            adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status")
        }
        addLabel(container, gap, "Calling Sub Status"); container.addView(spCallingSubStatus)

        // Call Back / Follow Up Date (shown when sub-status is "Call Back" or "Follow Up")
        val callbackSection = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        // The field is not focusable, so no keyboard opens and text is set only through the date
        // picker attached below. A stored date is shown converted back to dd-mm-yyyy.
        val etCallbackFrom = EditText(this).apply { isFocusable = false; hint = "dd-mm-yyyy"; setText(fCallbackDateFrom?.let { toDisplayDate(it) } ?: "") }
        TextView(this).apply { text = "Call Back / Follow Up Date From"; textSize = 13f; setPadding(0, gap, 0, 4) }.let { callbackSection.addView(it) }
        callbackSection.addView(etCallbackFrom)
        val etCallbackTo = EditText(this).apply { isFocusable = false; hint = "dd-mm-yyyy"; setText(fCallbackDateTo?.let { toDisplayDate(it) } ?: "") }
        TextView(this).apply { text = "Call Back / Follow Up Date To"; textSize = 13f; setPadding(0, gap, 0, 4) }.let { callbackSection.addView(it) }
        callbackSection.addView(etCallbackTo)

        // Counts sub-status requests; only the latest one's answer fills the list.
        var subStatusRequest = 0
        // Choosing a real status fetches its sub-statuses. Choosing the label row clears them and
        // rebuilds the sub-status spinner with only its label.
        spCallingStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    callingSubStatusOptions = emptyList()
                    spCallingSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status")
                    updateCallbackVisibility(spCallingSubStatus, callbackSection)
                    return
                }
                // position - 1 undoes the label-row offset. A missing option or a non-numeric id
                // leaves the sub-status list unchanged.
                val selected = callingStatusOptions.getOrNull(position - 1) ?: return
                val csId = selected.id.toIntOrNull() ?: return
                // With quick switches from status A to status B, A's later reply fails the check
                // below, so only B's list is shown.
                val request = ++subStatusRequest
                lifecycleScope.launch {
                    try {
                        val resp = RetrofitClient.apiService.getCallingSubStatus(
                            token = "Bearer $token",
                            callingStatusId = csId
                        )
                        if (request != subStatusRequest) return@launch
                        // Entries without an id are dropped, and a missing list becomes empty.
                        callingSubStatusOptions = resp.callingSubStatusOptions?.mapNotNull { o -> o.id?.let { id -> FilterOption(id, o.label ?: o.calling_status ?: "-") } } ?: emptyList()
                        spCallingSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status")
                        // The applied sub-status stays chosen when its status's list comes back.
                        preselect(spCallingSubStatus, callingSubStatusOptions, fCallingSubStatus)
                        updateCallbackVisibility(spCallingSubStatus, callbackSection)
                    } catch (_: Exception) {
                        Toast.makeText(this@EduListActivity, "Failed to load sub-statuses", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Any change of sub-status can show or hide the callback date fields.
        spCallingSubStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                updateCallbackVisibility(spCallingSubStatus, callbackSection)
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Calling Date From/To
        val etDateFrom = EditText(this).apply { isFocusable = false; hint = "dd-mm-yyyy"; setText(fDateFrom?.let { toDisplayDate(it) } ?: "") }
        addLabel(container, gap, "Calling Date From"); container.addView(etDateFrom)

        val etDateTo = EditText(this).apply { isFocusable = false; hint = "dd-mm-yyyy"; setText(fDateTo?.let { toDisplayDate(it) } ?: "") }
        addLabel(container, gap, "Calling Date To"); container.addView(etDateTo)

        // Added after the calling-date fields, so the callback dates appear below them.
        container.addView(callbackSection)

        // Every date field opens the same picker, which writes dd-mm-yyyy text into the field.
        attachDatePicker(etDateFrom)
        attachDatePicker(etDateTo)
        attachDatePicker(etCallbackFrom)
        attachDatePicker(etCallbackTo)

        // Institute
        val spInstitute = Spinner(this).apply { adapter = spinnerAdapterFor(instituteOptions, "All") }
        addLabel(container, gap, "Institute"); container.addView(spInstitute)

        // Students
        val spStudents = Spinner(this).apply { adapter = spinnerAdapterFor(studentsOptions, "All") }
        addLabel(container, gap, "Number Of Students"); container.addView(spStudents)

        // Company Type
        val spCompanyType = Spinner(this).apply { adapter = spinnerAdapterFor(companyTypeOptions, "All") }
        addLabel(container, gap, "Company Type"); container.addView(spCompanyType)

        // Pre-select current filter values
        preselect(spCallingStatus, callingStatusOptions, fCallingStatus)
        preselect(spCallingSubStatus, callingSubStatusOptions, fCallingSubStatus)
        preselect(spInstitute, instituteOptions, fInstitute)
        preselect(spStudents, studentsOptions, fStudents)
        preselect(spCompanyType, companyTypeOptions, fCompanyType)
        // Sets the callback section's starting visibility from the sub-status list already loaded.
        updateCallbackVisibility(spCallingSubStatus, callbackSection)

        AlertDialog.Builder(this)
            .setTitle("Filter")
            .setView(scrollView)
            .setPositiveButton("Search") { _, _ ->
                fPincode = etPincode.text.toString().trim().ifBlank { null }
                // The label row ("All" or "Select ...") gives null, so that filter is cleared.
                fCallingStatus = idOrNull(spCallingStatus, callingStatusOptions)
                fCallingSubStatus = idOrNull(spCallingSubStatus, callingSubStatusOptions)
                // A blank field gives null. Otherwise dd-mm-yyyy is reversed, for example
                // "05-03-YYYY" becomes "YYYY-03-05".
                fDateFrom = toApiDate(etDateFrom.text.toString())
                fDateTo = toApiDate(etDateTo.text.toString())
                // Callback dates count only while their section shows; hidden ones are not sent.
                fCallbackDateFrom = toApiDate(etCallbackFrom.text.toString()).takeIf { callbackSection.visibility == View.VISIBLE }
                fCallbackDateTo = toApiDate(etCallbackTo.text.toString()).takeIf { callbackSection.visibility == View.VISIBLE }
                fInstitute = idOrNull(spInstitute, instituteOptions)
                fStudents = idOrNull(spStudents, studentsOptions)
                fCompanyType = idOrNull(spCompanyType, companyTypeOptions)
                // The search box text is kept. As a fresh load, this discards any page still in
                // flight.
                loadEduList(etSearch.text?.toString(), page = 1, append = false)
            }
            .setNeutralButton("Reset") { _, _ ->
                fPincode = null; fCallingStatus = null; fCallingSubStatus = null
                fDateFrom = null; fDateTo = null; fCallbackDateFrom = null; fCallbackDateTo = null
                fInstitute = null; fStudents = null; fCompanyType = null
                loadEduList(etSearch.text?.toString(), page = 1, append = false)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * pad is used as top padding, which separates each label from the field above it.
     */
    private fun addLabel(container: LinearLayout, pad: Int, text: String) {
        container.addView(TextView(this).apply { setText(text); textSize = 13f; setPadding(0, pad, 0, 4) })
    }

    /**
     * The match is a case-insensitive substring test. "Call Back Later" shows the section, while
     * "Callback" (no space) or the label row hides it.
     */
    private fun updateCallbackVisibility(spCallingSubStatus: Spinner, callbackSection: LinearLayout) {
        val subLabel = if (spCallingSubStatus.selectedItemPosition > 0)
            callingSubStatusOptions.getOrNull(spCallingSubStatus.selectedItemPosition - 1)?.label ?: ""
        else ""
        val show = subLabel.lowercase().let { it.contains("call back") || it.contains("follow up") }
        callbackSection.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * The picker opens on today's date, not the field's current value. DatePickerDialog months
     * start at 0, so index 2 is written as "03".
     */
    private fun attachDatePicker(editText: EditText) {
        editText.setOnClickListener {
            val c = Calendar.getInstance()
            DatePickerDialog(this, { _, year, month, day ->
                editText.setText(String.format("%02d-%02d-%04d", day, month + 1, year))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /**
     * A null id leaves the spinner as it is. An id missing from options also leaves it as it is,
     * usually on the label row.
     */
    private fun preselect(spinner: Spinner, options: List<FilterOption>, savedId: Int?) {
        savedId ?: return
        val idx = options.indexOfFirst { it.id.toIntOrNull() == savedId }
        if (idx >= 0) spinner.setSelection(idx + 1) // +1 for the label row
    }

    /**
     * Gives null for the label row, for a position past the list, and for a non-numeric id.
     */
    private fun idOrNull(spinner: Spinner, options: List<FilterOption>): Int? {
        return if (spinner.selectedItemPosition > 0) options.getOrNull(spinner.selectedItemPosition - 1)?.id?.toIntOrNull() else null
    }

    /**
     * Swaps the first and third dash-separated parts without checking that they are numbers.
     * Anything other than three parts gives null.
     */
    private fun toApiDate(ddmmyyyy: String): String? {
        if (ddmmyyyy.isBlank()) return null
        val p = ddmmyyyy.split("-")
        if (p.size != 3) return null
        return "${p[2]}-${p[1]}-${p[0]}"
    }

    /**
     * Swaps the first and third dash-separated parts in the same way. Anything other than three
     * parts gives an empty string, which leaves the field showing its hint.
     */
    private fun toDisplayDate(yyyymmdd: String): String {
        val p = yyyymmdd.split("-")
        if (p.size != 3) return ""
        return "${p[2]}-${p[1]}-${p[0]}"
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult so that only the call-permission request is
         * handled there.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2005
    }
}
