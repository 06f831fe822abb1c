/*
 * Shows a paged, searchable list of partners from the API, with a filter dialog built entirely in
 * code. onCreate wires a debounced search box, an endless-scroll listener and a filter button, and
 * all of them lead to loadList. loadList sends the search text plus every applied f* filter, then
 * either replaces or appends adapter rows. Each successful reply also refreshes cached dropdown
 * options, which showFilterDialog turns into spinners whose first item is a placeholder. The
 * dialog fetches dependent lists (locations per state, sub-statuses per status) and writes its
 * choices back into the f* fields before reloading page 1.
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

import com.lorvonix.employee.adapters.PartnerListAdapter
import com.lorvonix.employee.network.FilterOption
import com.lorvonix.employee.network.RetrofitClient

import java.util.Calendar
import java.util.Locale

import kotlinx.coroutines.launch

/**
 * All list and filter state lives on this activity instance; because the f* fields are sent with
 * every page request, a scroll-triggered page uses the same filters as the page 1 it continues.
 */
class PartnersActiveListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var tvLoading: TextView
    private lateinit var btnFilter: Button
    private lateinit var adapter: PartnerListAdapter

    /**
     * Read from shared preferences in onCreate and sent as "Bearer $token" on every request; it is
     * an empty string when nothing is stored.
     */
    var token = ""
    /**
     * Posting to the main looper keeps the debounced reload on the UI thread; searchRunnable holds
     * the last posted task so the next keystroke can cancel it.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null

    /**
     * currentPage and totalPages come from each successful reply; the scroll listener asks for
     * another page only while currentPage < totalPages.
     */
    private var currentPage = 1
    private var totalPages = 1
    /**
     * Set only by appending loads, so two next-page requests are not started together; fresh loads
     * do not touch it.
     */
    private var isLoadingMore = false
    /** Counts fresh loads; a reply to an earlier load, or to one of its pages, is dropped. */
    private var loadGeneration = 0

    // dynamic spinner options
    private var partnerTypeOptions: List<FilterOption> = emptyList()
    /**
     * Each option list backs a spinner whose position 0 is a placeholder, so spinner position n
     * maps to list index n-1; these lists are filled from list replies, while locations and
     * sub-statuses are fetched inside the dialog.
     */
    private var branchStateOptions: List<FilterOption> = emptyList()
    private var branchLocationOptions: List<FilterOption> = emptyList()
    private var callingStatusOptions: List<FilterOption> = emptyList()
    private var callingSubStatusOptions: List<FilterOption> = emptyList()
    private var createdByOptions: List<FilterOption> = emptyList()

    // active filter state
    private var fPartnerType: Int? = null
    /**
     * A null filter means nothing was chosen; ids are Ints parsed from option ids, created-by
     * stays a String, and dates are held in the yyyy-mm-dd form that toApiDate produces.
     */
    private var fState: Int? = null
    private var fLocation: Int? = null
    private var fCallingStatus: Int? = null
    private var fCallingSubStatus: Int? = null
    private var fCallingDateFrom: String? = null
    private var fCallingDateTo: String? = null
    private var fCallbackDateFrom: String? = null
    private var fCallbackDateTo: String? = null
    private var fCreatedBy: String? = null
    private var fName: String? = null
    private var fMobile: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partners_active_list)

        recyclerView = findViewById(R.id.rvPartnerList)
        etSearch = findViewById(R.id.etSearch)
        tvLoading = findViewById(R.id.tvLoading)

        val mainLayout = findViewById<LinearLayout>(R.id.main)
        // Converts dp to pixels; at density 2.0 the 12dp side margins become 24px.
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
        // Index 1 inserts the button as the second child of the main layout instead of appending
        // it at the end.
        mainLayout.addView(btnFilter, 1)

        val prefs = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
        token = prefs.getString("api_token", "") ?: ""

        adapter = PartnerListAdapter(emptyList())
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Only downward scrolls count, and isLoadingMore stops a second append while one
                // is in flight.
                if (dy > 0 && !isLoadingMore && currentPage < totalPages) {
                    val visible = layoutManager.childCount
                    val total = layoutManager.itemCount
                    val first = layoutManager.findFirstVisibleItemPosition()
                    // Loads ahead when the last visible row is within five of the end; with 20
                    // rows, 8 visible and first visible 8, 16 >= 15 triggers the next page.
                    if (visible + first >= total - 5)
                        // Uses the current search text so the appended page matches the rows
                        // already shown.
                        loadList(etSearch.text?.toString(), currentPage + 1, append = true)
                }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Debounce: each edit cancels the pending reload and posts a new one, so page 1 is
                // fetched only after the text stays unchanged for 400 ms.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { loadList(s?.toString(), 1, append = false) }
                searchHandler.postDelayed(searchRunnable!!, 400)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        btnFilter.setOnClickListener { showFilterDialog() }

        // First load runs with no search text and whatever filters are set, which is none on a
        // fresh activity.
        loadList(null, 1, append = false)
    }

    /**
     * A fresh load (append false) shows the loading text, replaces all rows and starts a new
     * generation; an append adds the next page to the existing rows and keeps the current
     * generation.
     */
    private fun loadList(search: String?, page: Int, append: Boolean) {
        if (append) isLoadingMore = true else {
            tvLoading.visibility = View.VISIBLE
            tvLoading.text = "Loading..."
        }
        // A fresh load bumps the counter, so any earlier request still in flight, including a
        // pending append, is dropped when it returns; e.g. an append started at generation 2 that
        // returns after a new search made it 3 is ignored.
        val generation = if (append) loadGeneration else ++loadGeneration
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getPartnersActiveList(
                    token          = "Bearer $token",
                    page           = page,
                    search         = search,
                    partnerType    = fPartnerType,
                    state          = fState,
                    location       = fLocation,
                    callingStatus  = fCallingStatus,
                    callingSubStatus = fCallingSubStatus,
                    callingDateFrom = fCallingDateFrom,
                    callingDateTo   = fCallingDateTo,
                    callbackDateFrom = fCallbackDateFrom,
                    callbackDateTo   = fCallbackDateTo,
                    createdBy      = fCreatedBy,
                    name           = fName,
                    mobile         = fMobile
                )
                // Stale replies leave the rows, paging counters and option caches untouched.
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    val records = response.records ?: emptyList()
                    // Falls back to the requested page if the reply omits one; a missing
                    // totalPages equals currentPage, so no further pages are requested.
                    currentPage = response.page ?: page
                    totalPages  = response.totalPages ?: currentPage
                    if (append) {
                        adapter.addData(records)
                    } else {
                        adapter.updateData(records)
                        // The text is set to "No records found" either way but only shown when the
                        // fresh page is empty.
                        tvLoading.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                        tvLoading.text = "No records found"
                    }
                    // store dynamic options whenever the API returns non-empty ones
                    response.partnerTypeOptions?.takeIf { it.isNotEmpty() }?.let { partnerTypeOptions = it }
                    // Only non-empty lists replace the cache, so a later reply that omits options
                    // keeps the ones already loaded for the dialog.
                    response.branchStateOptions?.takeIf { it.isNotEmpty() }?.let { branchStateOptions = it }
                    response.callingStatusOptions?.takeIf { it.isNotEmpty() }?.let { callingStatusOptions = it }
                    response.createdByOptions?.takeIf { it.isNotEmpty() }?.let { createdByOptions = it }
                } else {
                    // A failed fresh load shows the server message in place of the list; a failed
                    // append only shows a toast and keeps the rows already loaded.
                    if (!append) {
                        tvLoading.visibility = View.VISIBLE
                        tvLoading.text = response.message ?: "Failed to load records"
                    } else {
                        Toast.makeText(this@PartnersActiveListActivity, response.message ?: "Failed to load more", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                // Exceptions from a superseded request are ignored the same way as stale replies.
                if (generation != loadGeneration) return@launch
                if (!append) {
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = "Error: ${e.message}"
                } else {
                    Toast.makeText(this@PartnersActiveListActivity, "Error loading more: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // finally also runs after the early returns, so a dropped append still clears
                // isLoadingMore and scrolling can load again.
                if (append) isLoadingMore = false
            }
        }
    }

    /**
     * Puts the placeholder first, then each option label in order; options [A, B] give ["Select…",
     * "A", "B"], so position 2 is option index 1.
     */
    private fun spinnerAdapterFor(options: List<FilterOption>, allLabel: String): ArrayAdapter<String> =
        ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, mutableListOf(allLabel).also { l ->
            options.forEach { l.add(it.label) }
        })

    /**
     * Builds a new view tree on every call from the cached options and the applied f* fields;
     * filters change only when Search or Reset is pressed, and Cancel leaves them as they were.
     */
    private fun showFilterDialog() {
        val dp = resources.displayMetrics.density
        val pad = (16 * dp).toInt()

        fun makeLabel(text: String) = TextView(this).apply {
            this.text = text
            setPadding(0, (12 * dp).toInt(), 0, 4)
            textSize = 13f
        }

        fun makeSpinner() = Spinner(this)

        val scroll = ScrollView(this)
        val inner  = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        scroll.addView(inner)

        // Partner Type
        val typeSpinner = makeSpinner().apply { adapter = spinnerAdapterFor(partnerTypeOptions, "Select Partner Type") }
        inner.addView(makeLabel("Partner Type")); inner.addView(typeSpinner)

        // Branch State
        val stateSpinner = makeSpinner().apply { adapter = spinnerAdapterFor(branchStateOptions, "Select Branch State") }
        inner.addView(makeLabel("Branch State")); inner.addView(stateSpinner)

        // Branch Location (depends on state)
        val locSpinner = makeSpinner().apply { adapter = spinnerAdapterFor(branchLocationOptions, "Select Branch Location") }
        inner.addView(makeLabel("Branch Location")); inner.addView(locSpinner)

        // Any state change clears the location list and spinner first, so locations from a
        // previously chosen state cannot be submitted; picking the placeholder stops there.
        stateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                branchLocationOptions = emptyList()
                locSpinner.adapter = spinnerAdapterFor(emptyList(), "Select Branch Location")
                if (pos == 0) return
                // An id that does not parse as an Int skips the fetch without any message.
                val stateId = branchStateOptions.getOrNull(pos - 1)?.id?.toIntOrNull() ?: return
                lifecycleScope.launch {
                    try {
                        val r = RetrofitClient.apiService.getBranchLocations("Bearer $token", stateId)
                        // A missing location list in the reply is treated as empty, leaving only
                        // the placeholder.
                        branchLocationOptions = r.branchLocationOptions ?: emptyList()
                        locSpinner.adapter = spinnerAdapterFor(branchLocationOptions, "Select Branch Location")
                        // The applied location stays chosen when its state's list comes back.
                        preselectInt(locSpinner, branchLocationOptions, fLocation)
                    } catch (_: Exception) {
                        // On failure the location spinner stays on the emptied list set above.
                        Toast.makeText(this@PartnersActiveListActivity, "Failed to load locations", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Calling Status
        val csSpinner = makeSpinner().apply { adapter = spinnerAdapterFor(callingStatusOptions, "Select Calling Status") }
        inner.addView(makeLabel("Calling Status")); inner.addView(csSpinner)

        // Calling Sub Status (depends on status)
        val subSpinner = makeSpinner().apply { adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status") }
        inner.addView(makeLabel("Calling Sub Status")); inner.addView(subSpinner)

        // Callback date fields (shown only when Contacted + call back / follow up / appointment fixed)
        val callbackContainer = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            visibility = View.GONE
        }
        // Blank until updateCallbackVisibility names it after the chosen sub-status.
        val cbFromLabel = makeLabel("")
        // Not focusable, so no keyboard opens and text comes only from the date picker; an applied
        // yyyy-mm-dd date is shown again as dd-mm-yyyy.
        val cbFromField = EditText(this).apply { isFocusable = false; hint = "dd-mm-yyyy"; setText(fCallbackDateFrom?.let { toDisplayDate(it) } ?: "") }
        callbackContainer.addView(cbFromLabel); callbackContainer.addView(cbFromField)

        val cbToLabel = makeLabel("")
        val cbToField = EditText(this).apply { isFocusable = false; hint = "dd-mm-yyyy"; setText(fCallbackDateTo?.let { toDisplayDate(it) } ?: "") }
        callbackContainer.addView(cbToLabel); callbackContainer.addView(cbToField)

        // Counts sub-status requests; only the latest one's answer fills the list.
        var subStatusRequest = 0
        // Clears the sub-status list and re-evaluates the callback section (now hidden, since the
        // sub-status is back on its placeholder) before fetching the new status's sub-statuses.
        csSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                callingSubStatusOptions = emptyList()
                subSpinner.adapter = spinnerAdapterFor(emptyList(), "Select Calling Sub Status")
                updateCallbackVisibility(csSpinner, subSpinner, cbFromLabel, cbToLabel, callbackContainer)
                if (pos == 0) return
                val statusId = callingStatusOptions.getOrNull(pos - 1)?.id?.toIntOrNull() ?: return
                // Each fetch takes a new number; if the user picks status A (1) and then B (2)
                // quickly, A's late reply sees 2 and is discarded.
                val request = ++subStatusRequest
                lifecycleScope.launch {
                    try {
                        val r = RetrofitClient.apiService.getPartnerCallingSubStatus("Bearer $token", statusId)
                        if (request != subStatusRequest) return@launch
                        callingSubStatusOptions = r.callingSubStatusOptions ?: emptyList()
                        subSpinner.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status")
                        // The applied sub-status stays chosen when its status's list comes back.
                        preselectInt(subSpinner, callingSubStatusOptions, fCallingSubStatus)
                        // Runs again because the preselection may have picked a sub-status that
                        // needs callback dates.
                        updateCallbackVisibility(csSpinner, subSpinner, cbFromLabel, cbToLabel, callbackContainer)
                    } catch (_: Exception) {
                        Toast.makeText(this@PartnersActiveListActivity, "Failed to load sub-statuses", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Sub-status changes alone can show or hide the callback section, so it is re-evaluated
        // here too.
        subSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                updateCallbackVisibility(csSpinner, subSpinner, cbFromLabel, cbToLabel, callbackContainer)
            }
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }

        // Calling date range
        val callingFromField = EditText(this).apply { isFocusable = false; hint = "dd-mm-yyyy"; setText(fCallingDateFrom?.let { toDisplayDate(it) } ?: "") }
        inner.addView(makeLabel("Calling Date From")); inner.addView(callingFromField)
        val callingToField = EditText(this).apply { isFocusable = false; hint = "dd-mm-yyyy"; setText(fCallingDateTo?.let { toDisplayDate(it) } ?: "") }
        inner.addView(makeLabel("Calling Date To")); inner.addView(callingToField)

        // Callback date container (added after calling dates)
        inner.addView(callbackContainer)

        // Each field gets its own picker that writes dd-mm-yyyy text into it.
        attachDatePicker(callingFromField)
        attachDatePicker(callingToField)
        attachDatePicker(cbFromField)
        attachDatePicker(cbToField)

        // Created By
        val createdBySpinner = makeSpinner().apply { adapter = spinnerAdapterFor(createdByOptions, "All Created By") }
        // Created-by ids stay Strings, so this spinner uses preselectStr and strOrNull instead of
        // the Int versions.
        inner.addView(makeLabel("Created By")); inner.addView(createdBySpinner)

        // Name
        val nameField = EditText(this).apply { hint = "Search by name..."; setText(fName ?: "") }
        inner.addView(makeLabel("Name")); inner.addView(nameField)

        // Mobile
        val mobileField = EditText(this).apply { hint = "Search by mobile..."; setText(fMobile ?: "") }
        inner.addView(makeLabel("Mobile Number")); inner.addView(mobileField)

        // Pre-select spinners to current filter values
        preselectInt(typeSpinner, partnerTypeOptions, fPartnerType)
        // State is selected before location; the state listener then refetches locations, and its
        // own preselect restores the applied location once they arrive.
        preselectInt(stateSpinner, branchStateOptions, fState)
        preselectInt(locSpinner, branchLocationOptions, fLocation)
        preselectInt(csSpinner, callingStatusOptions, fCallingStatus)
        preselectInt(subSpinner, callingSubStatusOptions, fCallingSubStatus)
        preselectStr(createdBySpinner, createdByOptions, fCreatedBy)

        // Sets the callback section's initial visibility and labels from the preselected status
        // and sub-status.
        updateCallbackVisibility(csSpinner, subSpinner, cbFromLabel, cbToLabel, callbackContainer)

        AlertDialog.Builder(this)
            .setTitle("Filter")
            .setView(scroll)
            .setPositiveButton("Search") { _, _ ->
                fPartnerType      = idOrNull(typeSpinner, partnerTypeOptions)
                // Each spinner on its placeholder, or holding an id that is not numeric, yields
                // null for that filter.
                fState            = idOrNull(stateSpinner, branchStateOptions)
                fLocation         = idOrNull(locSpinner, branchLocationOptions)
                fCallingStatus    = idOrNull(csSpinner, callingStatusOptions)
                fCallingSubStatus = idOrNull(subSpinner, callingSubStatusOptions)
                // Blank or malformed date text becomes null, so that date bound is dropped.
                fCallingDateFrom  = toApiDate(callingFromField.text.toString())
                fCallingDateTo    = toApiDate(callingToField.text.toString())
                // Callback dates count only while their section shows.
                fCallbackDateFrom = toApiDate(cbFromField.text.toString()).takeIf { callbackContainer.visibility == View.VISIBLE }
                // Hidden callback fields are cleared from the filter even if they still hold text.
                fCallbackDateTo   = toApiDate(cbToField.text.toString()).takeIf { callbackContainer.visibility == View.VISIBLE }
                fCreatedBy        = strOrNull(createdBySpinner, createdByOptions)
                // Whitespace-only input counts as no filter.
                fName             = nameField.text.toString().trim().ifBlank { null }
                fMobile           = mobileField.text.toString().trim().ifBlank { null }
                // Reloads page 1 with the current search text; the new generation discards any
                // request still in flight.
                loadList(etSearch.text?.toString(), 1, append = false)
            }
            .setNeutralButton("Reset") { _, _ ->
                fPartnerType = null; fState = null; fLocation = null
                fCallingStatus = null; fCallingSubStatus = null
                fCallingDateFrom = null; fCallingDateTo = null
                fCallbackDateFrom = null; fCallbackDateTo = null
                fCreatedBy = null; fName = null; fMobile = null
                loadList(etSearch.text?.toString(), 1, append = false)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Matches the selected labels case-insensitively: status "contacted" with sub-status "call
     * back", "follow up" or "appointment fixed" shows the section; e.g. Contacted plus Follow Up
     * gives labels "Follow Up Date From" and "Follow Up Date To", and any other pair hides it.
     */
    private fun updateCallbackVisibility(
        csSpinner: Spinner, subSpinner: Spinner,
        fromLabel: TextView, toLabel: TextView, container: LinearLayout
    ) {
        val statusPos = csSpinner.selectedItemPosition
        val statusName = if (statusPos > 0) callingStatusOptions.getOrNull(statusPos - 1)?.label ?: "" else ""
        val subPos = subSpinner.selectedItemPosition
        val subName = if (subPos > 0) callingSubStatusOptions.getOrNull(subPos - 1)?.label ?: "" else ""
        val isContacted = statusName.equals("contacted", ignoreCase = true)
        val subKey = subName.lowercase()
        val needsCallback = subKey == "call back" || subKey == "follow up" || subKey == "appointment fixed"
        val show = isContacted && needsCallback
        container.visibility = if (show) View.VISIBLE else View.GONE
        if (show) {
            // Reached only when show is true, so the else branch always means "appointment fixed".
            val lbl = when (subKey) {
                "call back"          -> "Call Back Date"
                "follow up"          -> "Follow Up Date"
                else                 -> "Appointment Fixed Date"
            }
            fromLabel.text = "$lbl From"
            toLabel.text   = "$lbl To"
        }
    }

    /**
     * Opens the picker on today's date each time rather than on the field's current value; the
     * month is zero-based, so d=5, m=2 writes "05-03-" followed by the four-digit year.
     */
    private fun attachDatePicker(field: EditText) {
        field.setOnClickListener {
            val c = Calendar.getInstance()
            DatePickerDialog(this, { _, y, m, d ->
                field.setText(String.format(Locale.US, "%02d-%02d-%04d", d, m + 1, y))
            }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show()
        }
    }

    /**
     * Does nothing for a null filter or an id missing from the list; otherwise selects one past
     * the match because of the placeholder, e.g. ids ["7", "9"] with current 9 select position 2.
     */
    private fun preselectInt(spinner: Spinner, options: List<FilterOption>, current: Int?) {
        current ?: return
        val pos = options.indexOfFirst { it.id?.toIntOrNull() == current }
        if (pos >= 0) spinner.setSelection(pos + 1)
    }

    /**
     * Same as preselectInt but compares ids as exact Strings.
     */
    private fun preselectStr(spinner: Spinner, options: List<FilterOption>, current: String?) {
        current ?: return
        val pos = options.indexOfFirst { it.id == current }
        if (pos >= 0) spinner.setSelection(pos + 1)
    }

    // Returns null if the first (placeholder) item is selected, else option id as Int
    private fun idOrNull(spinner: Spinner, options: List<FilterOption>): Int? {
        // pos <= 0 covers both the placeholder and an empty spinner's invalid position (-1).
        val pos = spinner.selectedItemPosition
        return if (pos <= 0) null else options.getOrNull(pos - 1)?.id?.toIntOrNull()
    }

    // Same but returns the String id
    private fun strOrNull(spinner: Spinner, options: List<FilterOption>): String? {
        // Returns the raw id without parsing, so any non-null id is kept as it is.
        val pos = spinner.selectedItemPosition
        return if (pos <= 0) null else options.getOrNull(pos - 1)?.id
    }

    // Converts "dd-mm-yyyy" -> "yyyy-mm-dd" for API
    private fun toApiDate(ddmmyyyy: String): String? {
        // The parts are not checked as numbers; any three dash-separated parts are reversed, e.g.
        // "aa-bb-cccc" becomes "cccc-bb-aa", while text with two parts returns null.
        if (ddmmyyyy.isBlank()) return null
        val parts = ddmmyyyy.split("-")
        if (parts.size != 3) return null
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }

    // Converts "yyyy-mm-dd" -> "dd-mm-yyyy" for display
    private fun toDisplayDate(yyyymmdd: String): String {
        // Inverse of toApiDate for prefilling fields; a malformed value gives an empty string, so
        // the field shows its hint.
        val parts = yyyymmdd.split("-")
        if (parts.size != 3) return ""
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }
}
