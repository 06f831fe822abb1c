/*
 * Shows a paged, searchable and filterable list of salary records from the API, and lets the user
 * phone a record's mobile number. Every request goes through loadSalList. Page 1 replaces the list
 * and comes from startup, the debounced search box or the filter dialog; scrolling near the end
 * appends the next page. A generation counter drops replies from fresh loads that a newer one has
 * superseded. Each list reply also refreshes the option lists that the filter dialog turns into
 * spinners, and the dialog writes the chosen ids back into the f-prefixed fields that every later
 * request sends.
 */
package com.lorvonix.employee

import android.Manifest
import android.app.AlertDialog
import android.app.DatePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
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
import com.lorvonix.employee.adapters.SalListAdapter
import com.lorvonix.employee.network.FilterOption
import com.lorvonix.employee.network.RetrofitClient
import com.lorvonix.employee.network.SalRecord
import java.util.Calendar
import kotlinx.coroutines.launch

/**
 * One screen owns all of the paging, search, filter and call state below, and all of it is read
 * and written on the main thread, in listeners or in lifecycleScope coroutines.
 */
class SalListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var btnFilter: Button
    private lateinit var tvLoading: TextView
    private lateinit var adapter: SalListAdapter

    /**
     * Posts the delayed search on the main thread, so the runnable can touch views and start a
     * load directly.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the last pending search runnable so the next keystroke can cancel it before posting
     * its own.
     */
    private var searchRunnable: Runnable? = null
    /**
     * Set only by append loads and cleared in their finally block, so the scroll listener never
     * starts a second page request while one is in flight.
     */
    private var isLoadingMore = false
    /**
     * Both values come from the last successful reply; paging continues only while currentPage <
     * totalPages.
     */
    private var currentPage = 1
    private var totalPages = 1
    /** Counts fresh loads; a reply to an earlier load, or to one of its pages, is dropped. */
    private var loadGeneration = 0

    /**
     * Taken from the launching intent, otherwise from saved preferences, otherwise empty; it is
     * sent as "Bearer <token>" on every request.
     */
    private var token: String = ""
    /**
     * Remembers the record whose call waited on the CALL_PHONE prompt, so the call can resume when
     * the result arrives.
     */
    private var pendingCallRecord: SalRecord? = null

    /**
     * Filters applied by the dialog's Search button; null means "no filter", and every loadSalList
     * call sends them along with the page and search text.
     */
    private var fPincode: String? = null
    private var fGrossSalary: Int? = null
    private var fNetSalary: Int? = null
    private var fCompanyType: Int? = null
    private var fSalaryPaymentType: Int? = null
    private var fSalaryDesignation: Int? = null
    private var fCallingStatus: Int? = null
    private var fCallingSubStatus: Int? = null
    private var fDateFrom: String? = null   // Y-m-d
    private var fDateTo: String? = null

    /**
     * Choices for the dialog spinners, filled from list replies. A missing or empty reply list
     * keeps the previous choices, so later pages without options do not blank the dialog.
     */
    private var grossSalaryOptions: List<FilterOption> = emptyList()
    private var netSalaryOptions: List<FilterOption> = emptyList()
    private var companyTypeOptions: List<FilterOption> = emptyList()
    private var salaryPaymentTypeOptions: List<FilterOption> = emptyList()
    private var salaryDesignationOptions: List<FilterOption> = emptyList()
    private var callingStatusOptions: List<FilterOption> = emptyList()
    private var callingSubStatusOptions: List<FilterOption> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sal_list)

        recyclerView = findViewById(R.id.rvSalList)
        etSearch = findViewById(R.id.etSearch)
        btnFilter = findViewById(R.id.btnFilter)
        tvLoading = findViewById(R.id.tvLoading)

        token = intent.getStringExtra("token")
            ?: getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE).getString("api_token", "") ?: ""

        // Each row's tap is routed to placeCall with that row's record.
        adapter = SalListAdapter(emptyList()) { record -> placeCall(record) }
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Only downward scrolls with more pages left and no page already loading can
                // trigger a fetch.
                if (dy > 0 && !isLoadingMore && currentPage < totalPages) {
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    // Prefetches when the last visible row is within five of the end; for example,
                    // 10 visible rows starting at position 35 of 50 gives 45 >= 45, so page
                    // currentPage + 1 is requested.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount - 5) {
                        // The search text is read again at scroll time, so appended pages use the
                        // same query as the list they extend.
                        loadSalList(etSearch.text?.toString(), currentPage + 1, append = true)
                    }
                }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Debounce: each edit cancels the pending search and schedules a new one 400 ms
                // later, so only a pause in typing reaches the server.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { loadSalList(s?.toString(), 1, append = false) }
                searchHandler.postDelayed(searchRunnable!!, 400L)
            }
        })

        btnFilter.setOnClickListener { showFilterDialog() }

        // Initial load with no search text and whatever filters are unset, which is all of them on
        // a fresh screen.
        loadSalList(null, 1, append = false)
    }

    /**
     * Places the call in up to three steps: give up with a toast if there is no number, ask for
     * CALL_PHONE if needed, otherwise dial.
     */
    private fun placeCall(record: SalRecord) {
        val mobile = record.mobile
        if (mobile.isNullOrBlank()) {
            Toast.makeText(this, "No phone number for ${record.customer ?: "this record"}", Toast.LENGTH_SHORT).show()
            return
        }
        // Without the permission, ACTION_CALL would be refused, so the record is parked and the
        // flow resumes in onRequestPermissionsResult.
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            pendingCallRecord = record
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE)
            return
        }
        // The contact is recorded in CallSession before the dialer starts, with "Unknown" when the
        // record has no customer name.
        CallSession.pendingContact = (
            Contact(record.customer ?: "Unknown", mobile)
        )
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$mobile")))
    }

    /**
     * Handles the CALL_PHONE prompt result and resumes or abandons the parked call.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            // An empty result array, as when the prompt is dismissed, counts as a denial.
            val granted =
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            // The parked record is cleared before the retry, so placeCall starts from a clean
            // state and a later denial cannot redial an old record.
            val record = pendingCallRecord
            pendingCallRecord = null
            if (granted && record != null) {
                placeCall(record)
            } else {
                Toast.makeText(this, "Call permission is required to place calls.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fetches one page with the current filters. With append false it replaces the list and drives
     * the tvLoading message; with append true it adds rows and reports problems by toast.
     */
    private fun loadSalList(search: String?, page: Int, append: Boolean) {
        if (append) isLoadingMore = true else { tvLoading.visibility = View.VISIBLE; tvLoading.text = "Loading..." }
        // Fresh loads take a new generation number, while appends reuse the current one, so a page
        // request that started before a new search is also discarded when it returns.
        val generation = if (append) loadGeneration else ++loadGeneration
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getSalList(
                    token = "Bearer $token",
                    page = page,
                    search = search,
                    pincode = fPincode,
                    grossSalary = fGrossSalary,
                    netSalary = fNetSalary,
                    companyType = fCompanyType,
                    salaryPaymentType = fSalaryPaymentType,
                    salaryDesignation = fSalaryDesignation,
                    callingStatus = fCallingStatus,
                    callingSubStatus = fCallingSubStatus,
                    dateFrom = fDateFrom,
                    dateTo = fDateTo
                )
                // The stale-reply check comes before any state change, so superseded replies never
                // touch paging, rows or filter options.
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    val list = response.records ?: emptyList()
                    // If the reply omits page numbers, the requested page stands in, and
                    // totalPages falls back to currentPage, which stops further paging.
                    currentPage = response.page ?: page
                    totalPages = response.totalPages ?: currentPage
                    if (append) {
                        adapter.addData(list)
                    } else {
                        adapter.updateData(list)
                        // The message view doubles as the empty-state label: it is shown with "No
                        // records found" only when page 1 has no rows.
                        tvLoading.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                        tvLoading.text = "No records found"
                    }
                    response.grossSalaryOptions?.let { if (it.isNotEmpty()) grossSalaryOptions = it }
                    response.netSalaryOptions?.let { if (it.isNotEmpty()) netSalaryOptions = it }
                    response.companyTypeOptions?.let { if (it.isNotEmpty()) companyTypeOptions = it }
                    response.salaryPaymentTypeOptions?.let { if (it.isNotEmpty()) salaryPaymentTypeOptions = it }
                    response.salaryDesignationOptions?.let { if (it.isNotEmpty()) salaryDesignationOptions = it }
                    // Calling statuses come in a different shape: entries without an id are
                    // dropped, and the label falls back to calling_status, then to "-".
                    response.callingStatusOptions?.let { raw ->
                        if (raw.isNotEmpty()) callingStatusOptions = raw.mapNotNull { co ->
                            co.id?.let { id -> FilterOption(id, co.label ?: co.calling_status ?: "-") }
                        }
                    }
                } else {
                    // A failed fresh load shows the server message in place of the list; a failed
                    // append keeps the loaded rows and only toasts.
                    if (!append) {
                        tvLoading.visibility = View.VISIBLE
                        tvLoading.text = response.message ?: "Failed to load records"
                    } else {
                        Toast.makeText(this@SalListActivity, response.message ?: "Failed to load more", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Errors from a superseded load are silent, just like its successful replies.
                if (generation != loadGeneration) return@launch
                if (!append) {
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = "Error: ${e.message}"
                } else {
                    Toast.makeText(this@SalListActivity, "Error loading more: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // The flag is reset even for stale or failed appends, so scrolling can retry the
                // page.
                if (append) isLoadingMore = false
            }
        }
    }

    /**
     * Builds labels with the "all" or prompt entry at index 0, so spinner position p maps to
     * options[p - 1] everywhere in this class.
     */
    private fun spinnerAdapterFor(options: List<FilterOption>, allLabel: String): ArrayAdapter<String> {
        val labels = mutableListOf(allLabel)
        options.forEach { labels.add(it.label) }
        return ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
    }

    /**
     * Builds the filter form in code, preselects the applied filters and, on Search or Reset,
     * rewrites the f-fields and reloads page 1 with the current search text.
     */
    private fun showFilterDialog() {
        val ctx = this
        val density = resources.displayMetrics.density
        // Converts 16 dp and 12 dp paddings to pixels; at density 2.0 they become 32 px and 24 px.
        val pad = (16 * density).toInt()
        val smallPad = (12 * density).toInt()

        val scroll = ScrollView(ctx)
        val container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        scroll.addView(container)

        // Adds a caption above the field that is added right after it.
        fun label(text: String) {
            container.addView(TextView(ctx).apply { this.text = text; textSize = 13f; setPadding(0, smallPad, 0, 4) })
        }

        // Pincode
        val etPincode = EditText(ctx).apply {
            hint = "6 digits"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(fPincode ?: "")
        }
        label("Pincode"); container.addView(etPincode)

        // Spinners
        val spinGross = Spinner(ctx).apply { adapter = spinnerAdapterFor(grossSalaryOptions, "All") }
        label("Gross Salary"); container.addView(spinGross)

        val spinNet = Spinner(ctx).apply { adapter = spinnerAdapterFor(netSalaryOptions, "All") }
        label("Net Salary"); container.addView(spinNet)

        val spinCompany = Spinner(ctx).apply { adapter = spinnerAdapterFor(companyTypeOptions, "All") }
        label("Type of Company"); container.addView(spinCompany)

        val spinPayment = Spinner(ctx).apply { adapter = spinnerAdapterFor(salaryPaymentTypeOptions, "All") }
        label("Salary Payment Type"); container.addView(spinPayment)

        val spinDesignation = Spinner(ctx).apply { adapter = spinnerAdapterFor(salaryDesignationOptions, "All") }
        label("Salary Designation"); container.addView(spinDesignation)

        val spinCallingStatus = Spinner(ctx).apply { adapter = spinnerAdapterFor(callingStatusOptions, "All") }
        label("Calling Status"); container.addView(spinCallingStatus)

        // The sub-status list starts from whatever was fetched last and is refetched whenever the
        // calling status changes.
        val spinSubStatus = Spinner(ctx).apply { adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status") }
        label("Calling Sub Status"); container.addView(spinSubStatus)

        // Counts sub-status requests; only the latest one's answer fills the list.
        var subStatusRequest = 0
        // Cascading: when calling status changes, fetch sub-statuses
        spinCallingStatus.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing "All" clears the sub-status choices, so no sub-status filter can
                // survive without its status.
                if (position == 0) {
                    callingSubStatusOptions = emptyList()
                    spinSubStatus.adapter = spinnerAdapterFor(emptyList(), "Select Calling Sub Status")
                    return
                }
                // Selected labels are mapped back through the position - 1 offset, and a
                // non-numeric id stops the fetch.
                val selected = callingStatusOptions.getOrNull(position - 1) ?: return
                val statusId = selected.id.toIntOrNull() ?: return
                // This local counter lives only as long as this dialog, so each dialog tracks its
                // own sub-status requests.
                val request = ++subStatusRequest
                lifecycleScope.launch {
                    try {
                        // Each status selection fires a request; the latest one's answer replaces the
                        // sub-status list. On failure the previous list stays.
                        val resp = RetrofitClient.apiService.getCallingSubStatus("Bearer $token", statusId)
                        if (request != subStatusRequest) return@launch
                        callingSubStatusOptions = resp.callingSubStatusOptions?.mapNotNull { sco ->
                            sco.id?.let { sid -> FilterOption(sid, sco.label ?: sco.calling_status ?: "-") }
                        } ?: emptyList()
                        spinSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status")
                        // The applied sub-status stays chosen when its status's list comes back.
                        spinSubStatus.setSelection(callingSubStatusOptions.indexOfFirst { it.id.toIntOrNull() == fCallingSubStatus } + 1)
                    } catch (e: Exception) {
                        Toast.makeText(this@SalListActivity, "Failed to load sub-statuses", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        // Date From / To (EditText + date picker)
        val etDateFrom = EditText(ctx).apply { isFocusable = false; hint = "dd-mm-yyyy"; setText(fDateFrom?.let { toApiDate(it) } ?: "") }
        label("Calling Date From"); container.addView(etDateFrom)
        val etDateTo = EditText(ctx).apply { isFocusable = false; hint = "dd-mm-yyyy"; setText(fDateTo?.let { toApiDate(it) } ?: "") }
        label("Calling Date To"); container.addView(etDateTo)

        attachDatePicker(etDateFrom)
        attachDatePicker(etDateTo)

        // Preselect current filter values
        fun preselect(spinner: Spinner, options: List<FilterOption>, value: Int?) {
            // Spinners with an unset filter, or whose stored id is no longer among the options,
            // stay on "All".
            if (value == null) return
            // Setting the calling status here also fires its selection listener, which fetches
            // that status's sub-statuses and then reselects fCallingSubStatus.
            val idx = options.indexOfFirst { it.id.toIntOrNull() == value }
            if (idx >= 0) spinner.setSelection(idx + 1)
        }
        preselect(spinGross, grossSalaryOptions, fGrossSalary)
        preselect(spinNet, netSalaryOptions, fNetSalary)
        preselect(spinCompany, companyTypeOptions, fCompanyType)
        preselect(spinPayment, salaryPaymentTypeOptions, fSalaryPaymentType)
        preselect(spinDesignation, salaryDesignationOptions, fSalaryDesignation)
        preselect(spinCallingStatus, callingStatusOptions, fCallingStatus)
        preselect(spinSubStatus, callingSubStatusOptions, fCallingSubStatus)

        AlertDialog.Builder(ctx)
            .setTitle("Filter")
            .setView(scroll)
            .setPositiveButton("Search") { _, _ ->
                fPincode = etPincode.text.toString().trim().ifBlank { null }
                // Position 0 or an unknown index turns into null, which clears that filter.
                fGrossSalary = selectedIdOrNull(spinGross, grossSalaryOptions)
                fNetSalary = selectedIdOrNull(spinNet, netSalaryOptions)
                fCompanyType = selectedIdOrNull(spinCompany, companyTypeOptions)
                fSalaryPaymentType = selectedIdOrNull(spinPayment, salaryPaymentTypeOptions)
                fSalaryDesignation = selectedIdOrNull(spinDesignation, salaryDesignationOptions)
                fCallingStatus = selectedIdOrNull(spinCallingStatus, callingStatusOptions)
                fCallingSubStatus = selectedIdOrNull(spinSubStatus, callingSubStatusOptions)
                // The fields hold dd-mm-yyyy text, which toApiDate turns into yyyy-mm-dd; a blank
                // field becomes null.
                fDateFrom = toApiDate(etDateFrom.text.toString())
                fDateTo = toApiDate(etDateTo.text.toString())
                loadSalList(etSearch.text?.toString(), 1, false)
            }
            .setNeutralButton("Reset") { _, _ ->
                fPincode = null; fGrossSalary = null; fNetSalary = null
                fCompanyType = null; fSalaryPaymentType = null; fSalaryDesignation = null
                fCallingStatus = null; fCallingSubStatus = null; fDateFrom = null; fDateTo = null
                // Reset clears every filter but keeps the search text, then reloads from page 1.
                loadSalList(etSearch.text?.toString(), 1, false)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * A tap on the field opens a picker set to today and writes the choice back as zero-padded
     * dd-mm-yyyy.
     */
    private fun attachDatePicker(edit: EditText) {
        edit.setOnClickListener {
            val c = Calendar.getInstance()
            // The picker reports months from 0, hence m + 1 when formatting.
            DatePickerDialog(this@SalListActivity, { _, y, m, d ->
                edit.setText(String.format("%02d-%02d-%04d", d, m + 1, y))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /**
     * Reads the chosen option's numeric id, undoing the placeholder offset at index 0.
     */
    private fun selectedIdOrNull(spinner: Spinner, options: List<FilterOption>): Int? {
        val pos = spinner.selectedItemPosition
        // Position 0 is the placeholder and -1 means nothing is selected; both mean no filter.
        if (pos <= 0) return null
        return options.getOrNull(pos - 1)?.id?.toIntOrNull()
    }

    /**
     * Reverses the order of three dash-separated parts, so it converts dd-mm-yyyy to yyyy-mm-dd
     * and back. Blank text, or text without exactly three parts, gives null.
     */
    private fun toApiDate(ddmmyyyy: String): String? {
        if (ddmmyyyy.isBlank()) return null
        val parts = ddmmyyyy.split("-")
        if (parts.size != 3) return null
        // The parts are not checked as numbers; "a-b-c" comes back as "c-b-a".
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }

    companion object {
        /**
         * Ties the CALL_PHONE request in placeCall to its handling in onRequestPermissionsResult.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2001
    }
}
