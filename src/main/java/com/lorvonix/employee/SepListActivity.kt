/*
 * Shows a paginated, searchable list of SEP records for Callers and lets a long-pressed row dial
 * that record's phone number. loadSepList is the single path to the server: typing, the filter
 * dialog and the initial call all start a fresh page-1 load, while the scroll listener appends
 * later pages. Every request sends the bearer token and whatever filter values are currently
 * stored in the f* fields, and loadGeneration makes sure a reply from a superseded fresh load is
 * dropped. Successful replies also refill the option lists that showFilterDialog later uses to
 * build its dropdowns and map selections back to ids.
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
import android.text.InputType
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

import com.lorvonix.employee.adapters.SepListAdapter
import com.lorvonix.employee.network.FilterOption
import com.lorvonix.employee.network.RetrofitClient
import com.lorvonix.employee.network.SepRecord

import java.util.Calendar

import kotlinx.coroutines.launch

/**
 * Paginated, searchable list of SEP records for Callers.
 *
 * Long-pressing a row places a call to the record's phone number.
 *
 * Search & scroll: searching resets to page 1; scrolling near the bottom
 * appends the next page. The bearer token comes from the launching intent,
 * falling back to the one saved in shared preferences.
 */
class SepListActivity : AppCompatActivity() {

    private lateinit var adapter: SepListAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var btnFilter: Button
    private lateinit var tvLoading: TextView
    /**
     * Resolved once in onCreate and prefixed with "Bearer " on every request, both for list loads
     * and for sub-status fetches.
     */
    var token: String = ""

    /**
     * Runs on the main looper, so the debounced search runnable touches the views on the UI
     * thread.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null
    /**
     * currentPage and totalPages come from the last accepted reply, and the scroll listener stops
     * appending once currentPage reaches totalPages.
     */
    private var currentPage = 1
    private var totalPages = 1
    /**
     * True only while an append request is in flight; it keeps the scroll listener from starting a
     * second page fetch for the same position.
     */
    private var isLoadingMore = false
    /** Counts fresh loads; a reply to an earlier load, or to one of its pages, is dropped. */
    private var loadGeneration = 0

    // Applied filter values (null = not set). Sent with every page load.
    private var fPincode: String? = null
    private var fCallingStatus: Int? = null
    private var fCallingSubStatus: Int? = null
    private var fDateFrom: String? = null
    private var fDateTo: String? = null
    private var fTypeProfessional: String? = null
    private var fDoctorQualification: Int? = null
    private var fDoctorYearPass: Int? = null
    private var fDoctorSpecialisation: Int? = null
    private var fCaYearPass: Int? = null

    // Filter option lists, backfilled from successful load responses so the
    // dialog has the server's own dropdown values.
    private var callingStatusOptions: List<FilterOption> = emptyList()
    /**
     * List loads never fill this; only the sub-status fetch in the filter dialog does, and it is
     * cleared when the calling status goes back to "All".
     */
    var callingSubStatusOptions: List<FilterOption> = emptyList() 
    private var doctorQualificationOptions: List<FilterOption> = emptyList()
    private var doctorYearPassOptions: List<FilterOption> = emptyList()
    private var doctorSpecialisationOptions: List<FilterOption> = emptyList()
    private var caYearPassOptions: List<FilterOption> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sep_list)

        recyclerView = findViewById(R.id.rvSepList)
        etSearch = findViewById(R.id.etSearch)
        btnFilter = findViewById(R.id.btnFilter)
        tvLoading = findViewById(R.id.tvLoading)

        // Falls back from the intent extra to the saved preference and then to an empty string, so
        // token is never null.
        token = intent.getStringExtra("token") ?:
                getSharedPreferences("lorvonix_prefs", MODE_PRIVATE).getString("api_token", "") ?: ""

        // The adapter calls this lambda with the chosen record, and the call is routed through the
        // permission check in placeCall.
        adapter = SepListAdapter(emptyList()) { record ->
            placeCall(record)
        }
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        // Infinite scroll: when near the bottom, fetch the next page.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Upward or sideways scrolls, an append already running, or being on the last page
                // all skip the fetch.
                if (dy <= 0 || isLoadingMore || currentPage >= totalPages) return
                val visible = layoutManager.childCount
                val total = layoutManager.itemCount
                val firstVisible = layoutManager.findFirstVisibleItemPosition()
                // Fetches when five or fewer items remain below the visible window, for example 10
                // visible rows starting at position 15 of 30 gives 25 >= 25, which loads
                // currentPage + 1 with the current search text.
                if (visible + firstVisible >= total - 5) {
                    loadSepList(etSearch.text?.toString(), currentPage + 1, append = true)
                }
            }
        })

        // Debounced search: runs 400ms after the user stops typing.
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each keystroke cancels the pending runnable, so only text left unchanged for
                // 400ms starts a fresh page-1 load.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { loadSepList(s?.toString(), page = 1, append = false) }
                searchHandler.postDelayed(searchRunnable!!, 400)
            }
        })

        btnFilter.setOnClickListener { showFilterDialog() }

        // The first load has no search text and no filters, and it is also the first fresh load,
        // so it bumps loadGeneration to 1.
        loadSepList(search = null, page = 1, append = false)
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to tell this activity's CALL_PHONE request apart
         * from any other.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2004
    }

    /**
     * Holds the record whose call was put off until the permission answer; it is cleared as soon
     * as that answer is handled.
     */
    private var pendingCallRecord: SepRecord? = null

    /**
     * Place a call to the record's phone number (tel: intent). Asks for
     * CALL_PHONE if not granted yet, and remembers the record so the call
     * can resume once the permission dialog is answered.
     */
    private fun placeCall(record: SepRecord) {
        val phone = record.mobile
        // Null or blank numbers stop here with a toast, before any permission prompt is shown.
        if (phone.isNullOrBlank()) {
            Toast.makeText(this, "No phone number for ${record.customer ?: "this record"}", Toast.LENGTH_SHORT).show()
            return
        }
        // Without CALL_PHONE, ACTION_CALL cannot dial, so the record is parked and the runtime
        // permission is requested instead.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE)
            != PackageManager.PERMISSION_GRANTED
        ) {
            pendingCallRecord = record
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.CALL_PHONE),
                REQUEST_CALL_PERMISSION_CODE
            )
            return
        }
        // Publish the contact for the call session, then dial.
        CallSession.pendingContact = Contact(record.customer ?: "Unknown", phone)
        // ACTION_CALL dials right away, with no confirmation in a dialer screen.
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$phone")))
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            // An empty grantResults array counts as denied.
            val granted = grantResults.isNotEmpty() &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED
            // The pending record is read and cleared before placeCall runs again, so a second
            // answer cannot redial the same record.
            val pending = pendingCallRecord
            pendingCallRecord = null
            if (granted && pending != null) {
                placeCall(pending)
            } else {
                Toast.makeText(this, "Call permission is required to place calls.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadSepList(search: String?, page: Int, append: Boolean) {
        // Appends only set the busy flag and leave tvLoading alone, while fresh loads show
        // "Loading..." in place of the list.
        if (append) {
            isLoadingMore = true
        } else {
            tvLoading.visibility = View.VISIBLE
            tvLoading.text = "Loading..."
        }
        // A fresh load takes a new generation, and an append shares the current one. For example,
        // if a filter search bumps generation 3 to 4 while page 2 of generation 3 is still
        // loading, that page's reply is dropped when it arrives.
        val generation = if (append) loadGeneration else ++loadGeneration
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getSepList(
                    token = "Bearer $token",
                    page = page,
                    search = search,
                    pincode = fPincode,
                    callingStatus = fCallingStatus,
                    callingSubStatus = fCallingSubStatus,
                    dateFrom = fDateFrom,
                    dateTo = fDateTo,
                    sepTypeProfessional = fTypeProfessional,
                    doctorQualification = fDoctorQualification,
                    doctorYearPass = fDoctorYearPass,
                    doctorSpecialisation = fDoctorSpecialisation,
                    caYearPass = fCaYearPass
                )
                // A reply from an older generation is thrown away before it can overwrite the page
                // counters or the adapter contents.
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    val records = response.records ?: emptyList()
                    // Server values win when present. If totalPages is missing, it becomes equal
                    // to currentPage, so scrolling stops asking for more pages.
                    currentPage = response.page ?: page
                    totalPages = response.totalPages ?: currentPage
                    if (append) {
                        adapter.addData(records)
                    } else {
                        adapter.updateData(records)
                        // tvLoading stays visible only when a fresh load comes back empty, and
                        // then it shows "No records found".
                        tvLoading.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                        tvLoading.text = "No records found"
                    }
                    // Backfill filter option lists for the dialog
                    response.callingStatusOptions?.takeIf { it.isNotEmpty() }?.let { opts ->
                        callingStatusOptions = opts.mapNotNull { o ->
                            o.id?.let { FilterOption(it, o.label ?: o.calling_status ?: "-") }
                        }
                    }
                    // Calling-status options are rebuilt above, keeping only entries with an id
                    // and taking their label from label, then calling_status, then "-". These
                    // lists are stored as received. A null or empty list in any reply keeps the
                    // options from earlier replies.
                    response.doctorQualificationOptions?.takeIf { it.isNotEmpty() }?.let { doctorQualificationOptions = it }
                    response.doctorYearPassOptions?.takeIf { it.isNotEmpty() }?.let { doctorYearPassOptions = it }
                    response.doctorSpecialisationOptions?.takeIf { it.isNotEmpty() }?.let { doctorSpecialisationOptions = it }
                    response.caYearPassOptions?.takeIf { it.isNotEmpty() }?.let { caYearPassOptions = it }
                } else {
                    if (!append) {
                        tvLoading.visibility = View.VISIBLE
                        tvLoading.text = response.message ?: "Failed to load records"
                    } else {
                        Toast.makeText(this@SepListActivity, response.message ?: "Failed to load more", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Exceptions from an older generation are also ignored, so a failed stale request
                // cannot replace newer results with an error.
                if (generation != loadGeneration) return@launch
                if (!append) {
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = "Error: ${e.message}"
                } else {
                    Toast.makeText(this@SepListActivity, "Error loading more: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // This runs on every exit path, including the early generation return, so a failed
                // or dropped append never leaves scrolling blocked.
                if (append) isLoadingMore = false
            }
        }
    }

    /** Spinner adapter for a filter dropdown: a leading "all" item, then options. */
    fun spinnerAdapterFor(options: List<FilterOption>, allLabel: String): ArrayAdapter<String> {
        // Position 0 is always allLabel, so spinner position n maps to options[n - 1]; preselect
        // and idFrom rely on this offset.
        val items = mutableListOf(allLabel)
        items.addAll(options.map { it.label })
        return ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, items)
    }

    /**
     * Filter dialog: pincode, calling status and sub-status, type of
     * professional with its doctor/CA fields, and calling date from/to.
     * Search applies these to every page load; Reset clears them all.
     */
    private fun showFilterDialog() {
        // Converts dp to pixels, so on a screen with density 2 the padding is 32 px and the label
        // gap is 24 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val gap = (12 * resources.displayMetrics.density).toInt()
        val container = ScrollView(this)
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        container.addView(layout)

        // Adds a caption above the next field, spaced from the previous field by gap.
        fun label(text: String) {
            layout.addView(TextView(this).apply { this.text = text; textSize = 13f; setPadding(0, gap, 0, 4) })
        }

        // Date picker helper: taps open a calendar dialog.
        fun attachDatePicker(et: EditText) {
            // Each tap opens a picker that starts on today's date, not on the date already in the
            // field.
            et.setOnClickListener {
                val cal = Calendar.getInstance()
                // DatePickerDialog reports the month zero-based, hence m + 1; the text written is
                // always day-month-year, zero-padded to 2, 2 and 4 digits.
                DatePickerDialog(this,
                    { _, y, m, d -> et.setText(String.format("%02d-%02d-%04d", d, m + 1, y)) },
                    cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)
                ).show()
            }
        }

        // Pre-select the option whose id matches the applied filter.
        fun preselect(sp: Spinner, opts: List<FilterOption>, id: Int?) {
            // For options with ids "7" and "9" and an applied id of 9, idx is 1 and the spinner
            // selects position 2, because position 0 is the "all" item. An id not in the list
            // leaves the selection unchanged.
            if (id == null) return
            val idx = opts.indexOfFirst { it.id?.toIntOrNull() == id }
            if (idx >= 0) sp.setSelection(idx + 1)
        }

        // Resolve a filter spinner selection back to its id (null when the first item is chosen).
        fun idFrom(spinner: Spinner, opts: List<FilterOption>): Int? {
            // Position 0 (the "all" item) or no selection (-1) gives null. Position 2 reads
            // opts[1], and its id must parse as an Int, otherwise the result is null as well.
            val pos = spinner.selectedItemPosition
            if (pos <= 0) return null
            return opts.getOrNull(pos - 1)?.id?.toIntOrNull()
        }

        // --- Pincode ---
        label("Pincode")
        val etPincode = EditText(this).apply {
            hint = "6 digits"
            // Only digits can be typed, but the length is not checked; any non-blank text is
            // stored as fPincode.
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(fPincode ?: "")
        }
        layout.addView(etPincode)

        // --- Calling Status ---
        label("Calling Status")
        // Built from options saved by earlier list loads, so this spinner holds only "All" until a
        // successful load has supplied calling statuses.
        val spCallingStatus = Spinner(this).apply { adapter = spinnerAdapterFor(callingStatusOptions, "All") }
        layout.addView(spCallingStatus)

        // --- Calling Sub Status ---
        label("Calling Sub Status")
        // It starts from the last fetched sub-status list; picking a calling status replaces this
        // adapter with a freshly fetched list.
        val spCallingSubStatus = Spinner(this).apply {
            adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status")
        }
        layout.addView(spCallingSubStatus)

        // Counts sub-status requests; only the latest one's answer fills the list.
        var subStatusRequest = 0
        spCallingStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // Choosing "All" clears both the stored sub-status options and the spinner,
                // leaving only its placeholder item.
                if (pos == 0) {
                    callingSubStatusOptions = emptyList()
                    spCallingSubStatus.adapter = spinnerAdapterFor(emptyList(), "Select Calling Sub Status")
                    return
                }
                // A status whose id does not parse as an Int makes no request, and the sub-status
                // spinner stays as it was.
                val selectedStatusId = callingStatusOptions.getOrNull(pos - 1)?.id?.toIntOrNull() ?: return
                // Quick status changes each get a new number, and only the reply whose number is
                // still current may replace the sub-status list.
                val request = ++subStatusRequest
                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.getCallingSubStatus(
                            token = "Bearer $token",
                            callingStatusId = selectedStatusId
                        )
                        // A reply for a status that has since been changed is discarded, so the
                        // spinner always matches the latest status choice.
                        if (request != subStatusRequest) return@launch
                        // Map the sub-status entries to filter options
                        val mappedOptions = response.callingSubStatusOptions?.mapNotNull { item ->
                            item.id?.let { safeId ->
                                FilterOption(id = safeId, label = item.label ?: item.calling_status ?: "-")
                            }
                        } ?: emptyList()

                        // These are stored so that the Search button's idFrom resolves the
                        // sub-status position against the same list the spinner shows.
                        callingSubStatusOptions = mappedOptions
                        spCallingSubStatus.adapter = spinnerAdapterFor(mappedOptions, "Select Calling Sub Status")
                        // The applied sub-status stays chosen when its status's list comes back.
                        preselect(spCallingSubStatus, mappedOptions, fCallingSubStatus)
                    } catch (e: Exception) {
                        Toast.makeText(this@SepListActivity, "Failed to load sub-statuses", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        label("Type of Professional")
        val spTypeProf = Spinner(this).apply {
            // The positions here (1 = Doctor, 2 = CA) must match the codes written in the Search
            // handler and read in the prefill below.
            adapter = ArrayAdapter(this@SepListActivity, android.R.layout.simple_spinner_dropdown_item, listOf("All", "Doctor", "CA"))
        }
        layout.addView(spTypeProf)

        // --- Doctor section ---
        val doctorPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        // The doctor and CA panels start hidden, and only the type-of-professional selection shows
        // one of them.
        val spDocQual = Spinner(this).apply { adapter = spinnerAdapterFor(doctorQualificationOptions, "All") }
        doctorPanel.addView(TextView(this).apply { text = "Qualification"; textSize = 13f; setPadding(0, gap, 0, 4) })
        doctorPanel.addView(spDocQual)
        val spDocYear = Spinner(this).apply { adapter = spinnerAdapterFor(doctorYearPassOptions, "All") }
        doctorPanel.addView(TextView(this).apply { text = "Year of Pass"; textSize = 13f; setPadding(0, gap, 0, 4) })
        doctorPanel.addView(spDocYear)
        val spDocSpec = Spinner(this).apply { adapter = spinnerAdapterFor(doctorSpecialisationOptions, "All") }
        doctorPanel.addView(TextView(this).apply { text = "Specialisation"; textSize = 13f; setPadding(0, gap, 0, 4) })
        doctorPanel.addView(spDocSpec)
        layout.addView(doctorPanel)

        // --- CA section ---
        val caPanel = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; visibility = View.GONE }
        val spCaYear = Spinner(this).apply { adapter = spinnerAdapterFor(caYearPassOptions, "All") }
        caPanel.addView(TextView(this).apply { text = "Year of Pass"; textSize = 13f; setPadding(0, gap, 0, 4) })
        caPanel.addView(spCaYear)
        layout.addView(caPanel)

        spTypeProf.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // At most one panel is visible at a time, and "All" hides both.
                doctorPanel.visibility = if (pos == 1) View.VISIBLE else View.GONE
                caPanel.visibility = if (pos == 2) View.VISIBLE else View.GONE
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // --- Calling Date From / To ---
        // Applied dates are stored as yyyy-mm-dd; show them back as dd-mm-yyyy.
        label("Calling Date From")
        val etDateFrom = EditText(this).apply {
            // Not focusable, so the text can only come from the date picker opened by a tap.
            isFocusable = false
            hint = "dd-mm-yyyy"
            setText(fDateFrom?.let { toApiDate(it) } ?: "")
        }
        layout.addView(etDateFrom)
        label("Calling Date To")
        val etDateTo = EditText(this).apply {
            isFocusable = false
            hint = "dd-mm-yyyy"
            setText(fDateTo?.let { toApiDate(it) } ?: "")
        }
        layout.addView(etDateTo)
        attachDatePicker(etDateFrom)
        attachDatePicker(etDateTo)

        // Prefill with currently-applied filters
        preselect(spCallingStatus, callingStatusOptions, fCallingStatus)
        // The sub-status spinner is preselected from whatever list was last stored, which may be
        // replaced once the calling-status listener fetches again.
        preselect(spCallingSubStatus, callingSubStatusOptions, fCallingSubStatus)
        preselect(spDocQual, doctorQualificationOptions, fDoctorQualification)
        preselect(spDocYear, doctorYearPassOptions, fDoctorYearPass)
        preselect(spDocSpec, doctorSpecialisationOptions, fDoctorSpecialisation)
        preselect(spCaYear, caYearPassOptions, fCaYearPass)
        // Restores the applied professional type and shows its panel right away, without waiting
        // for the spinner listener.
        when (fTypeProfessional) {
            "doctor-prof" -> { spTypeProf.setSelection(1); doctorPanel.visibility = View.VISIBLE }
            "ca-prof" -> { spTypeProf.setSelection(2); caPanel.visibility = View.VISIBLE }
        }

        // Search and Reset both end with a fresh page-1 load that keeps the current search text,
        // while Cancel changes nothing.
        AlertDialog.Builder(this)
            .setTitle("Filter")
            .setView(container)
            .setPositiveButton("Search") { _, _ ->
                fPincode = etPincode.text.toString().trim().takeIf { it.isNotBlank() }
                // Ids are read from the stored option lists rather than the spinner text, using
                // the position offset for the leading item.
                fCallingStatus = idFrom(spCallingStatus, callingStatusOptions)
                fCallingSubStatus = idFrom(spCallingSubStatus, callingSubStatusOptions)
                fDateFrom = toApiDate(etDateFrom.text.toString())
                fDateTo = toApiDate(etDateTo.text.toString())
                // Any position other than 1 or 2, including "All", stores null, so the type is not
                // sent.
                fTypeProfessional = when (spTypeProf.selectedItemPosition) {
                    1 -> "doctor-prof"
                    2 -> "ca-prof"
                    else -> null
                }
                // Only the fields of the chosen professional type are kept, and the other type's
                // fields are nulled so they are not sent.
                if (fTypeProfessional == "doctor-prof") {
                    fDoctorQualification = idFrom(spDocQual, doctorQualificationOptions)
                    fDoctorYearPass = idFrom(spDocYear, doctorYearPassOptions)
                    fDoctorSpecialisation = idFrom(spDocSpec, doctorSpecialisationOptions)
                    fCaYearPass = null
                } else if (fTypeProfessional == "ca-prof") {
                    fCaYearPass = idFrom(spCaYear, caYearPassOptions)
                    fDoctorQualification = null; fDoctorYearPass = null; fDoctorSpecialisation = null
                } else {
                    fDoctorQualification = null; fDoctorYearPass = null; fDoctorSpecialisation = null; fCaYearPass = null
                }
                // This is a fresh load with a new generation, so any append still in flight under
                // the old filters is dropped.
                loadSepList(etSearch.text?.toString(), page = 1, append = false)
            }
            .setNeutralButton("Reset") { _, _ ->
                fPincode = null; fCallingStatus = null; fCallingSubStatus = null
                // Reset clears every f* field, so the next load sends only the search text and the
                // page.
                fDateFrom = null; fDateTo = null; fTypeProfessional = null
                fDoctorQualification = null; fDoctorYearPass = null; fDoctorSpecialisation = null; fCaYearPass = null
                loadSepList(etSearch.text?.toString(), page = 1, append = false)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /** Convert a dd-mm-yyyy date from the date picker to yyyy-mm-dd for the API. */
    private fun toApiDate(ddmmyyyy: String): String? {
        // Blank input gives null, which clears the date filter. A value without exactly three
        // dash-separated parts also gives null.
        if (ddmmyyyy.isBlank()) return null
        val parts = ddmmyyyy.split("-")
        if (parts.size != 3) return null
        // The three parts are reversed, so "a-b-c" becomes "c-b-a"; the same swap turns a stored
        // value back into display order.
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }
}
