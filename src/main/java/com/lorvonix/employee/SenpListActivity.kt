/*
 * Shows a paged list of SENP records fetched from the API, with a debounced search box, a filter
 * dialog and calling from a row. onCreate wires the views and then runs loadSenpList for page 1.
 * Scrolling near the end requests the next page with append, while typing or applying filters
 * starts a fresh page-1 load. Fresh loads bump loadGeneration so late replies to older loads are
 * dropped, and each success refreshes the option lists the filter dialog reads. Calling checks the
 * CALL_PHONE permission first, parking the record in pendingCallRecord while the system asks.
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

import com.lorvonix.employee.adapters.SenpListAdapter
import com.lorvonix.employee.network.FilterOption
import com.lorvonix.employee.network.RetrofitClient
import com.lorvonix.employee.network.SenpRecord

import java.util.Calendar

import kotlinx.coroutines.launch

/**
 * SENP list screen with search, filters and paged loading; long-pressing a record places a call.
 */
class SenpListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: SenpListAdapter
    private lateinit var etSearch: EditText
    private lateinit var btnFilter: Button
    private lateinit var tvLoading: TextView

    /**
     * Runs search loads on the main thread after the typing pause. It is kept as a field so
     * afterTextChanged can cancel the load that is still waiting.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null

    var token: String = ""
    /**
     * currentPage and totalPages come from the last successful reply and gate infinite scroll: no
     * further page is requested once currentPage reaches totalPages.
     */
    private var currentPage = 1
    private var totalPages = 1
    /**
     * True while an append request is in flight, so scrolling can't start a second page load. It
     * is cleared in loadSenpList's finally block.
     */
    private var isLoadingMore = false
    /** Counts fresh loads; a reply to an earlier load, or to one of its pages, is dropped. */
    private var loadGeneration = 0

    // ── Filters ───────────────────────────────────────────────────────
    private var fPincode: String? = null
    /**
     * Filter ids are the Int form of the chosen FilterOption id. Null means no filter on that
     * field and is passed as null to getSenpList.
     */
    private var fVintageYear: Int? = null
    private var fGrossTurnover: Int? = null
    private var fIndustry: Int? = null
    private var fBusiness: Int? = null
    private var fCompanyType: Int? = null
    private var fSegmentType: Int? = null
    private var fCallingStatus: Int? = null
    private var fCallingSubStatus: Int? = null
    private var fDateFrom: String? = null       // yyyy-mm-dd (API format)
    private var fDateTo: String? = null

    // Dropdown option sources (filled from server responses)
    private var vintageYearOptions: List<FilterOption> = emptyList()
    private var grossTurnoverOptions: List<FilterOption> = emptyList()
    private var industryOptions: List<FilterOption> = emptyList()
    /**
     * Replaced as a whole by the business-options request in the filter dialog, never by list
     * replies.
     */
    var businessOptions: List<FilterOption> = emptyList()   // depends on industry
    private var companyTypeOptions: List<FilterOption> = emptyList()
    private var segmentTypeOptions: List<FilterOption> = emptyList()
    private var callingStatusOptions: List<FilterOption> = emptyList()
    /**
     * Replaced by the sub-status request in the filter dialog; list replies never touch it.
     */
    var callingSubStatusOptions: List<FilterOption> = emptyList() // depends on status

    // ── Call permission plumbing ──────────────────────────────────────
    private var pendingCallRecord: SenpRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_senp_list)

        recyclerView = findViewById(R.id.rvSenpList)
        etSearch     = findViewById(R.id.etSearch)
        btnFilter    = findViewById(R.id.btnFilter)
        tvLoading    = findViewById(R.id.tvLoading)

        // The token from the launching intent wins. Otherwise the saved api_token is used, and an
        // empty string if neither exists.
        token = intent.getStringExtra("token")
            ?: getSharedPreferences("lorvonix_prefs", MODE_PRIVATE).getString("api_token", "")
                    ?: ""

        // The adapter starts empty, and its callback hands the chosen record to placeCall.
        adapter = SenpListAdapter(emptyList()) { record -> placeCall(record) }

        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // Infinite scroll
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Only downward scrolls can trigger a load, and only when no page request is
                // running and pages are left.
                if (dy > 0 && !isLoadingMore && currentPage < totalPages) {
                    val visibleItems = layoutManager.childCount
                    val totalItems   = layoutManager.itemCount
                    val firstVisible = layoutManager.findFirstVisibleItemPosition()
                    // Fires when the last visible row is within five of the end. For example, with
                    // 20 rows loaded, first visible 10 and 6 on screen, 16 >= 15, so page
                    // currentPage + 1 is fetched with the current search text.
                    if (visibleItems + firstVisible >= totalItems - 5) {
                        loadSenpList(etSearch.text?.toString(), currentPage + 1, append = true)
                    }
                }
            }
        })

        // Search debounce
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each keystroke cancels the waiting search and schedules a new one. Only text
                // left untouched for 400 ms reaches loadSenpList, always as a fresh page-1 load.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { loadSenpList(s?.toString(), 1, false) }
                searchHandler.postDelayed(searchRunnable!!, 400)
            }
        })

        btnFilter.setOnClickListener { showFilterDialog() }

        // First load with no search text and every filter still null.
        loadSenpList(null, 1, false)
    }

    /** Called when a list row is long-pressed. */
    private fun placeCall(record: SenpRecord) {
        val mobile = record.mobile
        // A missing or blank number stops here with a toast naming the customer, or "this record"
        // when there is no name.
        if (mobile.isNullOrBlank()) {
            Toast.makeText(this, "No phone number for ${record.customer ?: "this record"}", Toast.LENGTH_SHORT).show()
            return
        }

        // CALL_PHONE is a runtime permission; it must be granted before ACTION_CALL.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // Remember what to call, then ask. We'll place the call in the permission callback.
            pendingCallRecord = record
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CALL_PHONE),
                REQUEST_CALL_PERMISSION_CODE
            )
            return
        }

        // Permission is already granted, so the call goes ahead at once.
        doPlaceCall(record, mobile)
    }

    /** Actually builds the Contact and fires the ACTION_CALL intent. Assumes permission. */
    private fun doPlaceCall(record: SenpRecord, mobile: String) {
        // CallSession.pendingContact is set before the call intent starts, with "Unknown" as the
        // name when the record has no customer.
        CallSession.pendingContact = Contact(
            name   = record.customer ?: "Unknown",
            number = mobile
        )

        // The number goes into the tel: URI as stored. ACTION_CALL dials directly instead of
        // opening the dialer, which is why placeCall checks the permission first.
        val uri = Uri.parse("tel:$mobile")
        val callIntent = Intent(Intent.ACTION_CALL, uri)
        startActivity(callIntent)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            // An empty grantResults array counts as a denial.
            val granted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
            val record = pendingCallRecord
            // The parked record is cleared before use, so a later result can't call it again. On
            // denial it is simply dropped.
            pendingCallRecord = null
            if (granted && record != null) {
                // Re-enter placeCall — permission now granted, so it proceeds to the call.
                placeCall(record)
            } else {
                Toast.makeText(this, "Call permission is required to place calls.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Fresh loads (append false) replace the list and show the status text. Appends add the next
     * page and report failures by toast instead.
     */
    private fun loadSenpList(search: String?, page: Int, append: Boolean) {
        if (append) isLoadingMore = true else {
            tvLoading.visibility = View.VISIBLE
            tvLoading.text = "Loading..."
        }
        // A fresh load takes a new generation number, while an append reuses the current one. Any
        // load already running when a newer search or filter load starts is therefore ignored when
        // it returns.
        val generation = if (append) loadGeneration else ++loadGeneration

        lifecycleScope.launch {
            try {
                // Every active filter travels with each page request, so appended pages match the
                // list they extend.
                val response = RetrofitClient.apiService.getSenpList(
                    token              = "Bearer $token",
                    page               = page,
                    search             = search,
                    pincode            = fPincode,
                    vintageYear        = fVintageYear,
                    grossTurnover      = fGrossTurnover,
                    industry           = fIndustry,
                    business           = fBusiness,
                    companyType        = fCompanyType,
                    segmentType        = fSegmentType,
                    callingStatus      = fCallingStatus,
                    callingSubStatus   = fCallingSubStatus,
                    dateFrom           = fDateFrom,
                    dateTo             = fDateTo
                )
                // This is a late reply to a superseded load, so nothing is shown and the page
                // counters are left alone.
                if (generation != loadGeneration) return@launch

                if (response.success) {
                    val records = response.records ?: emptyList()
                    // A missing page falls back to the requested page. A missing totalPages falls
                    // back to currentPage, which stops further paging.
                    currentPage = response.page ?: page
                    totalPages  = response.totalPages ?: currentPage

                    if (append) {
                        adapter.addData(records)
                    } else {
                        adapter.updateData(records)
                        // The status text doubles as the empty-list message and is visible only
                        // when page 1 came back empty.
                        tvLoading.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                        tvLoading.text = "No records found"
                    }

                    // Keep dropdown option sources synced (only when API sends them)
                    response.vintageYearOptions?.takeIf { it.isNotEmpty() }?.let { vintageYearOptions = it }
                    response.grossTurnoverOptions?.takeIf { it.isNotEmpty() }?.let { grossTurnoverOptions = it }
                    response.industryOptions?.takeIf { it.isNotEmpty() }?.let { industryOptions = it }
                    // businessOptions are fetched when the industry selection changes.
                    response.companyTypeOptions?.takeIf { it.isNotEmpty() }?.let { companyTypeOptions = it }
                    response.segmentTypeOptions?.takeIf { it.isNotEmpty() }?.let { segmentTypeOptions = it }
                    // Calling-status options without an id are dropped. A missing label falls back
                    // to calling_status, then to "-".
                    response.callingStatusOptions?.takeIf { it.isNotEmpty() }?.let { list ->
                        callingStatusOptions = list.mapNotNull { o ->
                            val id = o.id ?: return@mapNotNull null
                            FilterOption(id, o.label ?: o.calling_status ?: "-")
                        }
                    }
                } else {
                    // Page-1 failures replace the status text with the server message. Failures
                    // while appending keep the list and only toast.
                    if (!append) {
                        tvLoading.visibility = View.VISIBLE
                        tvLoading.text = response.message ?: "Failed to load records"
                    } else {
                        Toast.makeText(this@SenpListActivity, response.message ?: "Failed to load more", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Errors from superseded loads are swallowed too.
                if (generation != loadGeneration) return@launch
                if (!append) {
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = "Error: ${e.message}"
                } else {
                    Toast.makeText(this@SenpListActivity, "Error loading more: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // This runs even for dropped or failed appends, so a later scroll can try the page
                // again.
                if (append) isLoadingMore = false
            }
        }
    }

    // ── Filter dialog ─────────────────────────────────────────────────
    private fun showFilterDialog() {
        // The dialog is built in code with sizes converted from dp to pixels. For example, density
        // 2.0 makes pad 32 px and gap 24 px.
        val dp = resources.displayMetrics.density
        fun pxInt(v: Float) = (v * dp).toInt()
        val pad = pxInt(16f)
        val gap = pxInt(12f)

        val scroll = ScrollView(this)
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scroll.addView(root)

        // Each label is added just before its field, with gap above it and 4 px below.
        fun addLabel(text: String) {
            root.addView(TextView(this).apply {
                this.text = text
                textSize = 13f
                setPadding(0, gap, 0, 4)
            })
        }

        // Pincode (free text)
        val etPincode = EditText(this).apply {
            hint = "6 digits"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            // Applied filter values are shown, so the dialog opens on the current state.
            setText(fPincode ?: "")
        }
        addLabel("Pincode")
        root.addView(etPincode)

        // Vintage Year / Gross Turnover / Industry
        val spVintage = Spinner(this).apply {
            // Every spinner has a placeholder at position 0, so option i sits at position i + 1.
            // preselect, idOrNull and both listeners rely on this offset.
            adapter = spinnerAdapterFor(vintageYearOptions, "All")
        }
        addLabel("Vintage Year")
        root.addView(spVintage)

        val spGross = Spinner(this).apply {
            adapter = spinnerAdapterFor(grossTurnoverOptions, "All")
        }
        addLabel("Gross Turnover")
        root.addView(spGross)

        val spIndustry = Spinner(this).apply {
            adapter = spinnerAdapterFor(industryOptions, "All")
        }
        addLabel("Type of Industry")
        root.addView(spIndustry)

        // Business depends on industry → fetched on demand.
        val spBusiness = Spinner(this).apply {
            // Starts from the business list fetched last; the industry listener replaces it with
            // the list for the selected industry.
            adapter = spinnerAdapterFor(businessOptions, "Select Type Of Business")
        }
        addLabel("Type of Business")
        root.addView(spBusiness)
        spIndustry.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Choosing the placeholder industry empties the business list and its spinner.
                if (position == 0) {
                    businessOptions = emptyList()
                    spBusiness.adapter = spinnerAdapterFor(businessOptions, "Select Type Of Business")
                    return
                }
                // Stops without a request if the industry id is not numeric.
                val ind = industryOptions.getOrNull(position - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val res = RetrofitClient.apiService.getSenpBusinessOptions("Bearer $token", ind)
                        // A null list in the reply becomes an empty list.
                        businessOptions = res.businessOptions ?: emptyList()
                        // A new adapter resets the business spinner to the placeholder, so the
                        // applied business is chosen again when its industry's list comes back.
                        spBusiness.adapter = spinnerAdapterFor(businessOptions, "Select Type Of Business")
                        preselect(spBusiness, businessOptions, fBusiness)
                    } catch (e: Exception) {
                        Toast.makeText(this@SenpListActivity, "Failed to load business types", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        val spCompany = Spinner(this).apply {
            adapter = spinnerAdapterFor(companyTypeOptions, "All")
        }
        addLabel("Type of Company")
        root.addView(spCompany)

        val spSegment = Spinner(this).apply {
            adapter = spinnerAdapterFor(segmentTypeOptions, "All")
        }
        addLabel("Type of Segment")
        root.addView(spSegment)

        val spCallingStatus = Spinner(this).apply {
            adapter = spinnerAdapterFor(callingStatusOptions, "All")
        }
        addLabel("Calling Status")
        root.addView(spCallingStatus)

        // Sub-status options are fetched on demand when the calling status changes.
        val spCallingSubStatus = Spinner(this).apply {
            adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status")
        }
        addLabel("Calling Sub Status")
        root.addView(spCallingSubStatus)
        // Counts sub-status requests; only the latest one's answer fills the list.
        var subStatusRequest = 0
        spCallingStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                if (position == 0) {
                    callingSubStatusOptions = emptyList()
                    spCallingSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status")
                    return
                }
                val statusId = callingStatusOptions.getOrNull(position - 1)?.id?.toIntOrNull() ?: return
                // Each selection takes a new number before its request. A reply whose number is no
                // longer the latest is ignored, so quick status changes can't leave an older list
                // showing.
                val request = ++subStatusRequest
                lifecycleScope.launch {
                    try {
                        val res = RetrofitClient.apiService.getCallingSubStatus("Bearer $token", statusId)
                        if (request != subStatusRequest) return@launch
                        // Sub-status options follow the same rule as calling statuses: no id means
                        // dropped, and the label falls back to calling_status and then "-".
                        callingSubStatusOptions = res.callingSubStatusOptions?.mapNotNull { o ->
                            val id = o.id ?: return@mapNotNull null
                            FilterOption(id, o.label ?: o.calling_status ?: "-")
                        } ?: emptyList()
                        spCallingSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status")
                        // The applied sub-status stays chosen when its status's list comes back.
                        preselect(spCallingSubStatus, callingSubStatusOptions, fCallingSubStatus)
                    } catch (e: Exception) {
                        Toast.makeText(this@SenpListActivity, "Failed to load sub-statuses", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Call date range — read-only EditTexts that open DatePickerDialog on tap.
        val etDateFrom = EditText(this).apply {
            // Not focusable, so the field takes no typing and a tap goes to the date picker.
            isFocusable = false
            hint = "dd-mm-yyyy"
            // fDateFrom is stored as yyyy-mm-dd. toApiDate only swaps the first and third parts,
            // so the same call turns the stored form back into dd-mm-yyyy for display.
            setText(fDateFrom?.let { toApiDate(it) } ?: "")
        }
        addLabel("Calling Date From")
        root.addView(etDateFrom)

        val etDateTo = EditText(this).apply {
            isFocusable = false
            hint = "dd-mm-yyyy"
            setText(fDateTo?.let { toApiDate(it) } ?: "")
        }
        addLabel("Calling Date To")
        root.addView(etDateTo)

        fun attachDatePicker(target: EditText) {
            target.setOnClickListener {
                // The picker opens on today's date, whatever the field already holds.
                val cal = Calendar.getInstance()
                DatePickerDialog(
                    this,
                    { _, year, month, dayOfMonth ->
                        target.setText(String.format("%02d-%02d-%04d", dayOfMonth, month + 1, year))
                    },
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH),
                    cal.get(Calendar.DAY_OF_MONTH)
                ).show()
            }
        }
        attachDatePicker(etDateFrom)
        attachDatePicker(etDateTo)

        // Pre-select current values if any
        preselect(spVintage, vintageYearOptions, fVintageYear)
        preselect(spGross, grossTurnoverOptions, fGrossTurnover)
        preselect(spIndustry, industryOptions, fIndustry)
        // Business and sub-status are first matched against the lists held now. The fetch
        // callbacks match them again after replacing those lists.
        preselect(spBusiness, businessOptions, fBusiness)
        preselect(spCompany, companyTypeOptions, fCompanyType)
        preselect(spSegment, segmentTypeOptions, fSegmentType)
        preselect(spCallingStatus, callingStatusOptions, fCallingStatus)
        preselect(spCallingSubStatus, callingSubStatusOptions, fCallingSubStatus)

        AlertDialog.Builder(this)
            .setTitle("Filter")
            .setView(scroll)
            .setPositiveButton("Search") { _, _ ->
                fPincode         = etPincode.text.toString().trim().ifBlank { null }
                // Options are read at click time, so business and sub-status ids come from
                // whatever list the latest fetch left.
                fVintageYear     = idOrNull(spVintage, vintageYearOptions)
                fGrossTurnover   = idOrNull(spGross, grossTurnoverOptions)
                fIndustry        = idOrNull(spIndustry, industryOptions)
                fBusiness        = idOrNull(spBusiness, businessOptions)
                fCompanyType     = idOrNull(spCompany, companyTypeOptions)
                fSegmentType     = idOrNull(spSegment, segmentTypeOptions)
                fCallingStatus   = idOrNull(spCallingStatus, callingStatusOptions)
                fCallingSubStatus = idOrNull(spCallingSubStatus, callingSubStatusOptions)
                // Blank date fields become null, and filled ones are reordered into yyyy-mm-dd.
                fDateFrom        = toApiDate(etDateFrom.text.toString())
                fDateTo          = toApiDate(etDateTo.text.toString())
                // Applying keeps the current search text and starts again from page 1.
                loadSenpList(etSearch.text?.toString(), 1, false)
            }
            .setNeutralButton("Reset") { _, _ ->
                fPincode = null; fVintageYear = null; fGrossTurnover = null
                fIndustry = null; fBusiness = null; fCompanyType = null
                fSegmentType = null; fCallingStatus = null; fCallingSubStatus = null
                fDateFrom = null; fDateTo = null
                loadSenpList(etSearch.text?.toString(), 1, false)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Build an ArrayAdapter labelled by the label list, with a leading "All" (or placeholder). */
    private fun spinnerAdapterFor(options: List<FilterOption>, allLabel: String): ArrayAdapter<String> {
        // With allLabel "All" and options labelled X and Y, the spinner shows All, X, Y.
        val labels = mutableListOf(allLabel).apply { addAll(options.map { it.label }) }
        return ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
    }

    private fun preselect(spinner: Spinner, options: List<FilterOption>, current: Int?) {
        // With no applied value, the spinner stays on the placeholder.
        current ?: return
        // Ids are compared as Ints, so an option with a non-numeric id never matches. A value
        // missing from the list leaves the selection unchanged.
        val idx = options.indexOfFirst { it.id?.toIntOrNull() == current }
        if (idx >= 0) spinner.setSelection(idx + 1)
    }

    /** Returns the selected option's int id, or null when "All"/placeholder is selected. */
    private fun idOrNull(spinner: Spinner, options: List<FilterOption>): Int? {
        val pos = spinner.selectedItemPosition
        // pos is 0 for the placeholder and negative when nothing is selected. Both mean no filter.
        if (pos <= 0) return null
        // A non-numeric id also yields null.
        return options.getOrNull(pos - 1)?.id?.toIntOrNull()
    }

    /** Convert dd-mm-yyyy (displayed) to yyyy-mm-dd (API). null if blank or not three parts. */
    private fun toApiDate(ddmmyyyy: String): String? {
        if (ddmmyyyy.isBlank()) return null
        // Only the count of parts is checked, and the parts are reordered as they are. For
        // example, "05-03-yyyy" becomes "yyyy-03-05".
        val parts = ddmmyyyy.split("-")
        if (parts.size != 3) return null
        val (dd, mm, yyyy) = parts
        return "$yyyy-$mm-$dd"
    }

    companion object {
        /**
         * onRequestPermissionsResult matches this code to pick out the CALL_PHONE request.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2002
    }
}
