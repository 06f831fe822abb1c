/*
 * Shows a searchable, filterable list of NRI records from the API and lets the user call a
 * record's mobile number. Typing in the search box is debounced, and the filter dialog writes the
 * f* fields; both then call loadNriList, which sends the search text and every f* value in one
 * request. loadGeneration makes sure only the newest reply updates the list. Country, gross salary
 * and calling status option lists are cached from list replies and fill the dialog's spinners,
 * while sub-statuses come from a separate request per calling status. A call first needs the
 * CALL_PHONE permission, and the record waits in pendingCallRecord until the permission result
 * arrives.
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

import com.lorvonix.employee.adapters.NriListAdapter
import com.lorvonix.employee.network.FilterOption
import com.lorvonix.employee.network.NriRecord
import com.lorvonix.employee.network.RetrofitClient

import java.util.Calendar

import kotlinx.coroutines.launch

class NriListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: NriListAdapter
    private lateinit var etSearch: EditText
    private lateinit var btnFilter: Button
    private lateinit var tvLoading: TextView
    /**
     * Sent as a Bearer header on every request; onCreate fills it from the intent extra, else from
     * the stored preference, else an empty string.
     */
    private var token: String = ""
    /**
     * Bound to the main looper so the delayed load runs on the UI thread and can touch views.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    /**
     * The load currently waiting to run, kept so the next keystroke can cancel it.
     */
    private var searchRunnable: Runnable? = null
    /** Counts loads; a reply to an earlier load is dropped. */
    private var loadGeneration = 0

    // Filter options cached from API responses
    private var countryOptions: List<FilterOption> = emptyList()
    /**
     * A cached list is replaced only when a list reply carries a non-empty one, so an empty or
     * missing list keeps the earlier options.
     */
    private var grossSalaryOptions: List<FilterOption> = emptyList()
    private var callingStatusOptions: List<FilterOption> = emptyList()
    /**
     * Filled only by the sub-status request inside the filter dialog, never by list replies.
     */
    private var callingSubStatusOptions: List<FilterOption> = emptyList()

    // Active filter values
    private var fPincode: String? = null
    /**
     * Each id is the selected FilterOption id parsed to Int; null means the filter is not sent.
     */
    private var fCountry: Int? = null
    private var fGrossSalary: Int? = null
    private var fCallingStatus: Int? = null
    private var fCallingSubStatus: Int? = null
    /**
     * Both dates are held in yyyy-mm-dd form, the form toApiDate produces from the dialog's
     * dd-mm-yyyy text.
     */
    private var fDateFrom: String? = null
    private var fDateTo: String? = null

    /**
     * Holds the record while the permission dialog is open, so the call can resume once permission
     * is granted.
     */
    private var pendingCallRecord: NriRecord? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_nri_list)

        recyclerView = findViewById(R.id.rvNriList)
        etSearch = findViewById(R.id.etSearch)
        btnFilter = findViewById(R.id.btnFilter)
        tvLoading = findViewById(R.id.tvLoading)
        token = intent.getStringExtra("token")
            ?: getSharedPreferences("lorvonix_prefs", MODE_PRIVATE).getString("api_token", "") ?: ""

        // The list starts empty until the first load returns; tapping a row's call action goes to
        // placeCall.
        adapter = NriListAdapter(emptyList()) { record -> placeCall(record) }
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit cancels the previously posted load, so only the text still present 400
                // ms after the last edit is searched; typing "abc" quickly sends one request for
                // "abc".
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { loadNriList(s?.toString()) }
                searchHandler.postDelayed(searchRunnable!!, 400)
            }
        })

        btnFilter.setOnClickListener { showFilterDialog() }

        // The first load has no search text and no filters, because every f* field starts null.
        loadNriList(null)
    }

    private fun placeCall(record: NriRecord) {
        val number = record.mobile
        if (number.isNullOrBlank()) {
            Toast.makeText(this, "No phone number for ${record.customer ?: "this record"}", Toast.LENGTH_SHORT).show()
            return
        }

        // Without permission the call is deferred: the record is parked and
        // onRequestPermissionsResult calls placeCall again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            pendingCallRecord = record
            ActivityCompat.requestPermissions(
                this, arrayOf(Manifest.permission.CALL_PHONE), REQUEST_CALL_PERMISSION_CODE
            )
            return
        }

        // The contact is stored in CallSession before the dialer starts, with "Unknown" when the
        // record has no customer name.
        CallSession.pendingContact = (Contact(record.customer ?: "Unknown", number))
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_CALL_PERMISSION_CODE) {
            // An empty results array, as happens when the request is interrupted, counts as
            // denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            val record = pendingCallRecord
            // Cleared before any retry, so a later result for the same request code cannot replay
            // an old record.
            pendingCallRecord = null
            if (granted && record != null) {
                placeCall(record)
            } else {
                Toast.makeText(this, "Call permission is required to place calls.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadNriList(search: String?) {
        tvLoading.visibility = View.VISIBLE
        tvLoading.text = "Loading..."
        // Each load takes a new number. If load 3 starts while load 2 is in flight, load 2's reply
        // finds loadGeneration at 3 and is discarded.
        val generation = ++loadGeneration

        // lifecycleScope runs on the main thread and stops with the activity, so the view updates
        // below need no thread switch.
        lifecycleScope.launch {
            try {
                // The page is always 1, and the arguments are positional, so their order must
                // match the API method's parameters.
                val response = RetrofitClient.apiService.getNriList(
                    "Bearer $token",
                    1,
                    search,
                    fPincode,
                    fCountry,
                    fGrossSalary,
                    fCallingStatus,
                    fCallingSubStatus,
                    fDateFrom,
                    fDateTo
                )
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    val records = response.records ?: emptyList()
                    adapter.updateData(records)
                    // tvLoading also serves as the empty-state label: it always gets "No records
                    // found" here but is visible only when the list is empty.
                    tvLoading.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                    tvLoading.text = "No records found"

                    response.countryOptions?.takeIf { it.isNotEmpty() }?.let { countryOptions = it }
                    response.grossSalaryOptions?.takeIf { it.isNotEmpty() }?.let { grossSalaryOptions = it }
                    response.callingStatusOptions?.takeIf { it.isNotEmpty() }?.let { callingStatusOptions = it }
                } else {
                    // A failed reply leaves the current rows in place and shows the server
                    // message.
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = response.message ?: "Failed to load records"
                }
            } catch (e: Exception) {
                // Errors from outdated loads are dropped as well, so an old failure cannot
                // overwrite a newer result.
                if (generation != loadGeneration) return@launch
                tvLoading.visibility = View.VISIBLE
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }

    /**
     * Position 0 is always allLabel, so spinner position p maps to options[p - 1]; with options
     * [India, UAE] the labels are [All, India, UAE], and position 2 is UAE.
     */
    private fun spinnerAdapterFor(options: List<FilterOption>, allLabel: String): ArrayAdapter<String> {
        val labels = mutableListOf(allLabel)
        labels.addAll(options.map { it.label })
        return ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
    }

    private fun showFilterDialog() {
        // Converts dp to pixels: 16 dp at density 2.0 becomes 32 px.
        val pad = (16 * resources.displayMetrics.density).toInt()
        val gap = (12 * resources.displayMetrics.density).toInt()

        val scroll = ScrollView(this)
        val body = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
        }
        scroll.addView(body)

        // Each field's caption is added just before the field itself, which puts it above the
        // field.
        fun label(text: String) {
            body.addView(TextView(this).apply {
                this.text = text
                textSize = 13f
                setPadding(0, gap, 0, 4)
            })
        }

        // Pincode
        val etPincode = EditText(this).apply {
            hint = "6 digits"
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(fPincode ?: "")
        }
        label("Pincode")
        body.addView(etPincode)

        // Country
        val spCountry = Spinner(this).apply {
            adapter = spinnerAdapterFor(countryOptions, "All")
        }
        label("Country")
        body.addView(spCountry)

        // Gross Salary
        val spGross = Spinner(this).apply {
            adapter = spinnerAdapterFor(grossSalaryOptions, "All")
        }
        label("Gross Salary")
        body.addView(spGross)

        // Calling Status
        val spCallingStatus = Spinner(this).apply {
            adapter = spinnerAdapterFor(callingStatusOptions, "All")
        }
        label("Calling Status")
        body.addView(spCallingStatus)

        // Calling Sub Status (loaded on demand when a Calling Status is picked)
        val spSubStatus = Spinner(this).apply {
            // Starts from the sub-statuses cached by an earlier dialog, so preselect can restore
            // the applied sub-status at once.
            adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status")
        }
        label("Calling Sub Status")
        body.addView(spSubStatus)

        // Counts sub-status requests; only the latest one's answer fills the list.
        var subStatusRequest = 0
        // When Calling Status changes, refetch the dependent Sub Status list
        spCallingStatus.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Picking "All" empties the sub-status list and its cache, so no stale sub-status
                // can be applied.
                if (position == 0) {
                    callingSubStatusOptions = emptyList()
                    spSubStatus.adapter = spinnerAdapterFor(emptyList(), "Select Calling Sub Status")
                    return
                }
                // Maps the spinner position back to the status id; a missing or non-numeric id
                // stops silently without a request.
                val statusId = callingStatusOptions.getOrNull(position - 1)?.id?.toIntOrNull() ?: return
                val request = ++subStatusRequest
                lifecycleScope.launch {
                    try {
                        val response = RetrofitClient.apiService.getCallingSubStatus("Bearer $token", statusId)
                        if (request != subStatusRequest) return@launch
                        // Entries without an id are dropped, and the label falls back to
                        // calling_status and then "-".
                        callingSubStatusOptions = response.callingSubStatusOptions
                            ?.mapNotNull { opt ->
                                opt.id?.let { FilterOption(it, opt.label ?: opt.calling_status ?: "-") }
                            } ?: emptyList()
                        spSubStatus.adapter = spinnerAdapterFor(callingSubStatusOptions, "Select Calling Sub Status")
                        // The applied sub-status stays chosen when its status's list comes back.
                        spSubStatus.setSelection(callingSubStatusOptions.indexOfFirst { it.id.toIntOrNull() == fCallingSubStatus } + 1)
                    } catch (e: Exception) {
                        // After a failure the spinner keeps whatever list it showed before.
                        Toast.makeText(this@NriListActivity, "Failed to load sub-statuses", Toast.LENGTH_SHORT).show()
                    }
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Calling Date From
        val etDateFrom = EditText(this).apply {
            // Not focusable, so no keyboard appears; tapping opens the date picker instead.
            isFocusable = false
            hint = "dd-mm-yyyy"
            // toApiDate only reverses three dash-separated parts, so applying it to a stored
            // yyyy-mm-dd value gives dd-mm-yyyy for display.
            setText(fDateFrom?.let { toApiDate(it) } ?: "")
        }
        label("Calling Date From")
        body.addView(etDateFrom)

        // Calling Date To
        val etDateTo = EditText(this).apply {
            isFocusable = false
            hint = "dd-mm-yyyy"
            setText(fDateTo?.let { toApiDate(it) } ?: "")
        }
        label("Calling Date To")
        body.addView(etDateTo)

        fun attachDatePicker(field: EditText) {
            field.setOnClickListener {
                // The picker always opens on today's date, whatever the field already holds.
                val cal = Calendar.getInstance()
                // The picker's month is 0-based, hence m + 1; %02d pads day and month to two
                // digits.
                DatePickerDialog(this, { _, y, m, d ->
                    field.setText("%02d-%02d-%04d".format(d, m + 1, y))
                }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DATE)).show()
            }
        }
        attachDatePicker(etDateFrom)
        attachDatePicker(etDateTo)

        // Preselect current values
        fun preselect(spinner: Spinner, options: List<FilterOption>, current: Int?) {
            if (current != null) {
                val idx = options.indexOfFirst { it.id.toIntOrNull() == current }
                // A null or unmatched id leaves the spinner on position 0, the "All" or
                // placeholder entry.
                if (idx >= 0) spinner.setSelection(idx + 1)
            }
        }
        preselect(spCountry, countryOptions, fCountry)
        preselect(spGross, grossSalaryOptions, fGrossSalary)
        preselect(spCallingStatus, callingStatusOptions, fCallingStatus)
        preselect(spSubStatus, callingSubStatusOptions, fCallingSubStatus)

        fun selectedId(spinner: Spinner, options: List<FilterOption>): Int? {
            val pos = spinner.selectedItemPosition
            if (pos <= 0) return null // "All"
            return options.getOrNull(pos - 1)?.id?.toIntOrNull()
        }

        AlertDialog.Builder(this)
            .setTitle("Filter")
            .setView(scroll)
            .setPositiveButton("Search") { _, _ ->
                val pin = etPincode.text.toString().trim()
                // A blank pincode clears the filter; the text is not checked against the 6-digit
                // hint.
                fPincode = pin.ifBlank { null }
                fCountry = selectedId(spCountry, countryOptions)
                fGrossSalary = selectedId(spGross, grossSalaryOptions)
                fCallingStatus = selectedId(spCallingStatus, callingStatusOptions)
                fCallingSubStatus = selectedId(spSubStatus, callingSubStatusOptions)
                // Date text is turned into yyyy-mm-dd, and an empty field becomes null.
                fDateFrom = toApiDate(etDateFrom.text.toString())
                fDateTo = toApiDate(etDateTo.text.toString())
                // The reload keeps the current search text together with the new filters.
                loadNriList(etSearch.text?.toString())
            }
            .setNeutralButton("Reset") { _, _ ->
                fPincode = null; fCountry = null; fGrossSalary = null
                fCallingStatus = null; fCallingSubStatus = null; fDateFrom = null; fDateTo = null
                loadNriList(etSearch.text?.toString())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Converts dd-mm-yyyy into yyyy-mm-dd
    private fun toApiDate(ddmmyyyy: String): String? {
        // The input is not validated: any text with exactly three dash-separated parts is
        // reversed, and any other count yields null.
        if (ddmmyyyy.isBlank()) return null
        val parts = ddmmyyyy.split("-")
        if (parts.size != 3) return null
        return "${parts[2]}-${parts[1]}-${parts[0]}"
    }

    companion object {
        /**
         * Matched in onRequestPermissionsResult to recognise the CALL_PHONE request.
         */
        private const val REQUEST_CALL_PERMISSION_CODE = 2006
    }
}
