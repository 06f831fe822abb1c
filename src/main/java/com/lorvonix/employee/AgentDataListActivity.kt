/*
 * Shows a paged, searchable and filterable list of agent records, fetching each page from the list
 * endpoint and handing rows to AgentDataListAdapter. loadList is the single entry point. A fresh
 * load replaces the rows and bumps loadGeneration, while an append load adds rows under the same
 * generation, so replies from superseded loads are discarded. Search text is debounced, the scroll
 * listener triggers appends near the end, and the filter dialog writes the f* fields that every
 * request sends. Filter option lists are cached from list replies, and the dependent location and
 * sub-status lists are fetched when a state or calling status is chosen.
 */
package com.lorvonix.employee

import android.app.AlertDialog
import android.app.DatePickerDialog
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
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorvonix.employee.adapters.AgentDataListAdapter
import com.lorvonix.employee.network.FilterOption
import com.lorvonix.employee.network.RetrofitClient

import java.util.Calendar

import kotlinx.coroutines.launch

/** The user's agents: search, filters and paging over api/agent_data_list.php; a tap opens the agent. */
class AgentDataListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var tvLoading: TextView
    /**
     * Built in code rather than taken from the layout, and inserted into the main layout in
     * onCreate.
     */
    private lateinit var btnFilter: Button
    private lateinit var adapter: AgentDataListAdapter

    /**
     * Sent as a Bearer header on every request; it stays empty if neither the extra nor the
     * preferences supply one.
     */
    var token = ""
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * The pending debounced reload, kept so the next keystroke can cancel it before it runs.
     */
    private var searchRunnable: Runnable? = null

    /**
     * Updated from each successful reply; the scroll listener always asks for currentPage + 1.
     */
    private var currentPage = 1
    /**
     * With the default of 1, no append is attempted until a reply reports more than one page.
     */
    private var totalPages = 1
    /**
     * Blocks a second append while one is in flight; fresh loads neither set nor check it.
     */
    private var isLoadingMore = false
    /** Counts fresh loads; a reply to an earlier load, or to one of its pages, is dropped. */
    private var loadGeneration = 0

    // dynamic spinner options
    private var agentTypeOptions: List<FilterOption> = emptyList()
    /**
     * Refreshed from list replies only when a reply carries a non-empty list, so an empty or
     * missing one keeps the previous options.
     */
    private var branchStateOptions: List<FilterOption> = emptyList()
    /**
     * Filled only by the location request for the chosen state, never by list replies.
     */
    private var branchLocationOptions: List<FilterOption> = emptyList()
    private var callingStatusOptions: List<FilterOption> = emptyList()
    /**
     * Filled only by the sub-status request for the chosen calling status, never by list replies.
     */
    private var callingSubStatusOptions: List<FilterOption> = emptyList()

    // active filter state
    private var fAgentType: Int? = null
    /**
     * Each Int filter holds an option id parsed from FilterOption.id, and null means that filter
     * is not applied.
     */
    private var fState: Int? = null
    private var fLocation: Int? = null
    private var fCallingStatus: Int? = null
    private var fCallingSubStatus: Int? = null
    /**
     * Dates are kept in yyyy-mm-dd form as sent to the API, and converted back to dd-mm-yyyy when
     * the dialog opens.
     */
    private var fCallingDateFrom: String? = null
    private var fCallingDateTo: String? = null
    private var fCallbackDateFrom: String? = null
    private var fCallbackDateTo: String? = null
    /**
     * Both name filters are trimmed, and blank input is stored as null.
     */
    private var fAgentName: String? = null
    private var fCompanyName: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_agent_data_list)

        recyclerView = findViewById(R.id.rvAgentDataList)
        etSearch = findViewById(R.id.etSearch)
        tvLoading = findViewById(R.id.tvLoading)

        val mainLayout = findViewById<LinearLayout>(R.id.main)
        // Converts the dp margins below to pixels; for example, 12 dp at density 2.0 gives 24 px.
        val dp = resources.displayMetrics.density

        btnFilter = Button(this).apply {
            text = "FILTER"
            isAllCaps = true
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            ).apply { setMargins((12 * dp).toInt(), (8 * dp).toInt(), (12 * dp).toInt(), (4 * dp).toInt()) }
            setBackgroundColor(android.graphics.Color.WHITE)
        }
        // Index 1 places the button directly after the first child of the main layout.
        mainLayout.addView(btnFilter, 1)

        // The intent extra wins; otherwise the stored token is used.
        token = intent.getStringExtra("token")
            ?: getSharedPreferences("lorvonix_prefs", MODE_PRIVATE).getString("api_token", "") ?: ""

        // Starts empty; rows arrive from the loadList call at the end of onCreate.
        adapter = AgentDataListAdapter(emptyList())
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Loads the next page once the last visible row is within 5 of the end.
                if (dy > 0 && !isLoadingMore && currentPage < totalPages) {
                    // childCount counts the rows currently laid out, so visible + first is roughly
                    // the position just past the last visible row.
                    val visible = layoutManager.childCount
                    val total = layoutManager.itemCount
                    val first = layoutManager.findFirstVisibleItemPosition()
                    // For example, with 20 rows loaded, the first visible at 12 and 4 on screen,
                    // 16 >= 15, so the next page is requested.
                    if (visible + first >= total - 5)
                        // The search box text is read at this moment, so the appended page uses
                        // whatever the box holds now.
                        loadList(etSearch.text?.toString(), currentPage + 1, append = true)
                }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Debounce: only text left unchanged for 400 ms reloads page 1.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { loadList(s?.toString(), 1, append = false) }
                // A 400 ms delay means that typing three characters quickly sends one request for
                // the final text, not three.
                searchHandler.postDelayed(searchRunnable!!, 400)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        btnFilter.setOnClickListener { showFilterDialog() }

        // The first load sends no search text, and every filter is still null.
        loadList(null, 1, append = false)
    }

    /**
     * With append false, the rows are replaced and the loading text is shown; with append true,
     * the next page is added and only isLoadingMore changes.
     */
    private fun loadList(search: String?, page: Int, append: Boolean) {
        if (append) isLoadingMore = true else {
            tvLoading.visibility = View.VISIBLE
            tvLoading.text = "Loading..."
        }
        // A fresh load increments the generation, which makes any in-flight request stale; an
        // append reuses it. For example, a page-3 append started under generation 2 is dropped
        // once a new search starts generation 3.
        val generation = if (append) loadGeneration else ++loadGeneration
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getAgentDataList(
                    token            = "Bearer $token",
                    page             = page,
                    search           = search,
                    agentType        = fAgentType,
                    state            = fState,
                    location         = fLocation,
                    callingStatus    = fCallingStatus,
                    callingSubStatus = fCallingSubStatus,
                    callingDateFrom  = fCallingDateFrom,
                    callingDateTo    = fCallingDateTo,
                    callbackDateFrom = fCallbackDateFrom,
                    callbackDateTo   = fCallbackDateTo,
                    agentName        = fAgentName,
                    companyName      = fCompanyName
                )
                // A stale reply changes nothing, not even the page counters or the cached options.
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    val records = response.records ?: emptyList()
                    // Missing page fields fall back to the requested page and to currentPage for
                    // totalPages, and the latter stops further appends.
                    currentPage = response.page ?: page
                    totalPages  = response.totalPages ?: currentPage
                    if (append) {
                        adapter.addData(records)
                    } else {
                        adapter.updateData(records)
                        // The text is set even while hidden, so it is already correct whenever
                        // this view is shown.
                        tvLoading.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                        tvLoading.text = "No records found"
                    }
                    // store dynamic options whenever the API returns non-empty ones
                    response.agentTypeOptions?.takeIf { it.isNotEmpty() }?.let { agentTypeOptions = it }
                    response.branchStateOptions?.takeIf { it.isNotEmpty() }?.let { branchStateOptions = it }
                    response.callingStatusOptions?.takeIf { it.isNotEmpty() }?.let { callingStatusOptions = it }
                } else {
                    // A failed fresh load shows its message in the loading text, while a failed
                    // append keeps the rows and shows a toast.
                    if (!append) {
                        tvLoading.visibility = View.VISIBLE
                        tvLoading.text = response.message ?: "Failed to load records"
                    } else {
                        Toast.makeText(this@AgentDataListActivity, response.message ?: "Failed to load more", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // The same generation check stops an old failure from overwriting a newer result.
                if (generation != loadGeneration) return@launch
                if (!append) {
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = "Error: ${e.message}"
                } else {
                    Toast.makeText(this@AgentDataListActivity, "Error loading more: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs in finally, also for stale and failed replies, so a later scroll can retry
                // the same page.
                if (append) isLoadingMore = false
            }
        }
    }

    /**
     * Index 0 is always the placeholder label, so spinner position p maps to options[p - 1].
     */
    private fun spinnerAdapterFor(options: List<FilterOption>, allLabel: String): ArrayAdapter<String> =
        ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mutableListOf(allLabel).also { l ->
            options.forEach { l.add(it.label) }
        })

    /**
     * Builds the dialog from the cached option lists and the current f* values each time it opens;
     * nothing changes until Search or Reset is pressed.
     */
    private fun showFilterDialog() {
        val dp = resources.displayMetrics.density
        val pad = (16 * dp).toInt()

        fun makeLabel(text: String) = TextView(this).apply {
            this.text = text
            setPadding(0, (12 * dp).toInt(), 0, 4)
            textSize = 13f
        }

        fun makeDateField(value: String?) = EditText(this).apply {
            // Not focusable, so tapping opens the date picker instead of the keyboard.
            isFocusable = false; hint = "dd-mm-yyyy"; setText(value?.let { toDisplayDate(it) } ?: "")
            attachDatePicker(this)
        }

        // The scroll view wraps the form so every field stays reachable on short screens.
        val scroll = ScrollView(this)
        val inner  = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        scroll.addView(inner)

        // Agent Type
        val typeSpinner = Spinner(this).apply { adapter = spinnerAdapterFor(agentTypeOptions, "Select Agent Type") }
        inner.addView(makeLabel("Agent Type")); inner.addView(typeSpinner)

        // Branch State
        val stateSpinner = Spinner(this).apply { adapter = spinnerAdapterFor(branchStateOptions, "Select Branch State") }
        inner.addView(makeLabel("Branch State")); inner.addView(stateSpinner)

        // Branch Location (depends on state)
        val locSpinner = Spinner(this).apply { adapter = spinnerAdapterFor(branchLocationOptions, "Select Branch Location") }
        inner.addView(makeLabel("Branch Location")); inner.addView(locSpinner)

        // A Spinner reports its initial selection once laid out, so opening the dialog with a
        // state already chosen fetches that state's locations again.
        stateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Any state change clears the old location list before a new one is fetched.
                branchLocationOptions = emptyList()
                locSpinner.adapter = spinnerAdapterFor(emptyList(), "Select Branch Location")
                if (pos == 0) return
                // A state id that is not numeric stops here and leaves the location list empty.
                val stateId = branchStateOptions.getOrNull(pos - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val r = RetrofitClient.apiService.getBranchLocations("Bearer $token", stateId)
                        // The fetched list replaces the shared cache, and Search later reads
                        // location ids from this list.
                        branchLocationOptions = r.branchLocationOptions ?: emptyList()
                        locSpinner.adapter = spinnerAdapterFor(branchLocationOptions, "Select Branch Location")
                        // The applied location stays chosen when its state's list comes back.
                        preselectInt(locSpinner, branchLocationOptions, fLocation)
                    } catch (_: Exception) {
                        Toast.makeText(this@AgentDataListActivity, "Failed to load locations", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Calling Status
        val csSpinner = Spinner(this).apply { adapter = spinnerAdapterFor(callingStatusOptions, "Select Calling Status") }
        inner.addView(makeLabel("Calling Status")); inner.addView(csSpinner)

        // Calling Sub Status (depends on status)
        val subSpinner = Spinner(this).apply { adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status") }
        inner.addView(makeLabel("Calling Sub Status")); inner.addView(subSpinner)

        // Counts sub-status requests; only the latest one's answer fills the list.
        var subStatusRequest = 0
        csSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                // Any status change clears the old sub-status list before a new one is fetched.
                callingSubStatusOptions = emptyList()
                subSpinner.adapter = spinnerAdapterFor(emptyList(), "Select Calling Sub Status")
                if (pos == 0) return
                val statusId = callingStatusOptions.getOrNull(pos - 1)?.id?.toIntOrNull() ?: return
                // Taken before the request; a later status choice bumps the counter and makes this
                // reply stale. For example, choosing status A and then B gives requests 1 and 2,
                // and if A's answer arrives last, 1 != 2 drops it.
                val request = ++subStatusRequest
                lifecycleScope.launch {
                    try {
                        val r = RetrofitClient.apiService.getPartnerCallingSubStatus("Bearer $token", statusId)
                        if (request != subStatusRequest) return@launch
                        callingSubStatusOptions = r.callingSubStatusOptions ?: emptyList()
                        subSpinner.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status")
                        // The applied sub-status stays chosen when its status's list comes back.
                        preselectInt(subSpinner, callingSubStatusOptions, fCallingSubStatus)
                    } catch (_: Exception) {
                        Toast.makeText(this@AgentDataListActivity, "Failed to load sub-statuses", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Calling and callback date ranges
        val callingFromField = makeDateField(fCallingDateFrom)
        inner.addView(makeLabel("Calling Date From")); inner.addView(callingFromField)
        val callingToField = makeDateField(fCallingDateTo)
        inner.addView(makeLabel("Calling Date To")); inner.addView(callingToField)
        val cbFromField = makeDateField(fCallbackDateFrom)
        inner.addView(makeLabel("Callback Date From")); inner.addView(cbFromField)
        val cbToField = makeDateField(fCallbackDateTo)
        inner.addView(makeLabel("Callback Date To")); inner.addView(cbToField)

        // Agent Name
        val agentNameField = EditText(this).apply { hint = "Search by agent name..."; setText(fAgentName ?: "") }
        inner.addView(makeLabel("Agent Name")); inner.addView(agentNameField)

        // Company Name
        val companyNameField = EditText(this).apply { hint = "Search by company name..."; setText(fCompanyName ?: "") }
        inner.addView(makeLabel("Company Name")); inner.addView(companyNameField)

        // Pre-select spinners to current filter values
        preselectInt(typeSpinner, agentTypeOptions, fAgentType)
        preselectInt(stateSpinner, branchStateOptions, fState)
        preselectInt(csSpinner, callingStatusOptions, fCallingStatus)

        AlertDialog.Builder(this)
            .setTitle("Filter")
            .setView(scroll)
            .setPositiveButton("Search") { _, _ ->
                fAgentType        = idOrNull(typeSpinner, agentTypeOptions)
                fState            = idOrNull(stateSpinner, branchStateOptions)
                fLocation         = idOrNull(locSpinner, branchLocationOptions)
                fCallingStatus    = idOrNull(csSpinner, callingStatusOptions)
                fCallingSubStatus = idOrNull(subSpinner, callingSubStatusOptions)
                // Text that does not split into three parts becomes null and drops that date
                // bound.
                fCallingDateFrom  = toApiDate(callingFromField.text.toString())
                fCallingDateTo    = toApiDate(callingToField.text.toString())
                fCallbackDateFrom = toApiDate(cbFromField.text.toString())
                fCallbackDateTo   = toApiDate(cbToField.text.toString())
                fAgentName        = agentNameField.text.toString().trim().ifBlank { null }
                fCompanyName      = companyNameField.text.toString().trim().ifBlank { null }
                // Applying filters restarts at page 1 and keeps the current search box text.
                loadList(etSearch.text?.toString(), 1, append = false)
            }
            .setNeutralButton("Reset") { _, _ ->
                fAgentType = null; fState = null; fLocation = null
                fCallingStatus = null; fCallingSubStatus = null
                fCallingDateFrom = null; fCallingDateTo = null
                fCallbackDateFrom = null; fCallbackDateTo = null
                fAgentName = null; fCompanyName = null
                loadList(etSearch.text?.toString(), 1, append = false)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * The picker always opens on today's date, not on the date already in the field.
     */
    private fun attachDatePicker(field: EditText) {
        field.setOnClickListener {
            val c = Calendar.getInstance()
            // DatePickerDialog months are zero-based, hence m + 1; d = 5 and m = 2 give text
            // starting "05-03-" followed by the four-digit year.
            DatePickerDialog(this, { _, y, m, d ->
                field.setText(String.format("%02d-%02d-%04d", d, m + 1, y))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /**
     * The spinner position is the option index plus one because of the placeholder. A null or
     * unmatched id leaves the selection unchanged; for example, a current value of 7 that matches
     * options[2] selects position 3.
     */
    private fun preselectInt(spinner: Spinner, options: List<FilterOption>, current: Int?) {
        current ?: return
        val pos = options.indexOfFirst { it.id.toIntOrNull() == current }
        if (pos >= 0) spinner.setSelection(pos + 1)
    }

    // Returns null if the first (placeholder) item is selected, else option id as Int
    private fun idOrNull(spinner: Spinner, options: List<FilterOption>): Int? {
        // Position 0 and the no-selection value -1 both mean no filter, and a non-numeric option
        // id also gives null.
        val pos = spinner.selectedItemPosition
        return if (pos <= 0) null else options.getOrNull(pos - 1)?.id?.toIntOrNull()
    }

    // Converts "dd-mm-yyyy" -> "yyyy-mm-dd" for API
    private fun toApiDate(ddmmyyyy: String): String? {
        if (ddmmyyyy.isBlank()) return null
        // Only the count of dash-separated parts is checked and the parts are swapped end for end,
        // so "a-b-c" gives "c-b-a" with no digit validation.
        val parts = ddmmyyyy.split("-")
        if (parts.size != 3) return null
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }

    // Converts "yyyy-mm-dd" -> "dd-mm-yyyy" for display
    private fun toDisplayDate(yyyymmdd: String): String {
        // The same reordering in the other direction; anything without exactly three parts shows
        // as an empty field.
        val parts = yyyymmdd.split("-")
        if (parts.size != 3) return ""
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }
}
