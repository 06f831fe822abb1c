/*
 * Runs a paged, searchable list whose rows can place a phone call, while each subclass supplies
 * its views, adapter and server request. onCreate ties the scroll listener, a debounced search box
 * and the filter button to loadList, which fetches one page with the current search and filter ids
 * and either replaces or appends the rows. Filter option lists arrive inside page replies and feed
 * the filter dialog, whose choices persist in fBank, fProduct and fStatus for all later requests.
 * A call needs a non-blank number and the CALL_PHONE permission; without the permission the record
 * waits for the grant result.
 */
package com.lorvonix.employee

import android.Manifest
import android.app.AlertDialog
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
import com.lorvonix.employee.network.FilterOption
import kotlinx.coroutines.launch

/** One page of a files list as the server sends it. */
class FilesPage<T>(
    val success: Boolean,
    val records: List<T>?,
    val page: Int?,
    val totalPages: Int?,
    val message: String?,
    val bankOptions: List<FilterOption>?,
    val productOptions: List<FilterOption>?,
    val statusOptions: List<FilterOption>?
)

/**
 * The shape of the five files lists: search, filter by bank, product and status, page on scroll,
 * call on long press. Each list names its layout, RecyclerView, adapter and server call.
 */
abstract class FilesListActivity<T, A : RecyclerView.Adapter<*>> : AppCompatActivity() {

    protected abstract val layoutId: Int
    protected abstract val listId: Int
    protected abstract val requestCallPermissionCode: Int
    protected abstract fun newAdapter(onCallClick: (T) -> Unit): A
    /** Appends [records] to the adapter's rows, or replaces them. */
    protected abstract fun A.show(records: List<T>, append: Boolean)
    /** The contact a call to [record] is placed to; its number may be blank. */
    protected abstract fun contactOf(record: T): Contact
    protected abstract suspend fun fetch(
        token: String, page: Int, search: String?, bank: Int?, product: Int?, statusFilter: Int?
    ): FilesPage<T>


    private lateinit var recyclerView: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var btnFilter: Button
    private lateinit var tvLoading: TextView
    private lateinit var adapter: A

    /**
     * Tied to the main looper so the delayed search runs on the UI thread; searchRunnable holds
     * the one pending search so that a newer edit can cancel it.
     */
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null
    /**
     * True while an appended page is loading; the scroll listener checks it so the same next page
     * is not requested twice.
     */
    private var isLoadingMore = false
    /** Counts fresh loads; a reply to an earlier load, or to one of its pages, is dropped. */
    private var loadGeneration = 0
    /**
     * Paging state from the last accepted reply; scrolling asks for currentPage + 1 only while it
     * is below totalPages.
     */
    private var currentPage = 1
    private var totalPages = 1

    private var token: String = ""
    /**
     * The record whose call waits on the permission result; cleared as soon as that result
     * arrives, granted or not.
     */
    private var pendingCallRecord: T? = null

    /**
     * Chosen filter ids, null meaning unfiltered; they go with every request, including appended
     * pages, so later pages keep the same filters as the first.
     */
    private var fBank: Int? = null
    private var fProduct: Int? = null
    private var fStatus: Int? = null

    /**
     * Replaced only by a reply carrying a non-empty list, so a reply without options keeps the
     * dialog's earlier choices.
     */
    private var bankOptions: List<FilterOption> = emptyList()
    private var productOptions: List<FilterOption> = emptyList()
    private var statusOptions: List<FilterOption> = emptyList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(layoutId)

        recyclerView = findViewById(listId)
        etSearch = findViewById(R.id.etSearch)
        btnFilter = findViewById(R.id.btnFilter)
        tvLoading = findViewById(R.id.tvLoading)

        // An explicit token extra wins; otherwise the stored login token is used, then an empty
        // string.
        token = intent.getStringExtra("token")
            ?: getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE).getString("api_token", "") ?: ""

        // Rows get placeCall as their call callback, so every call passes the blank-number and
        // permission checks.
        adapter = newAdapter { record -> placeCall(record) }
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Only downward scrolls, with no append running and pages left, may load more.
                if (dy > 0 && !isLoadingMore && currentPage < totalPages) {
                    val visibleItemCount = layoutManager.childCount
                    val totalItemCount = layoutManager.itemCount
                    val firstVisibleItem = layoutManager.findFirstVisibleItemPosition()
                    // Loads when the end is within five rows: 10 visible rows starting at position
                    // 36 of 50 give 46 >= 45, so page currentPage + 1 is requested.
                    if ((visibleItemCount + firstVisibleItem) >= totalItemCount - 5) {
                        loadList(etSearch.text?.toString(), currentPage + 1, append = true)
                    }
                }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                // Each edit cancels the pending search and schedules another 400 ms later, so only
                // a pause in typing reaches the server, always as page 1 replacing the rows.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { loadList(s?.toString(), 1, append = false) }
                searchHandler.postDelayed(searchRunnable!!, 400L)
            }
        })

        btnFilter.setOnClickListener { showFilterDialog() }

        loadList(null, 1, append = false)
    }

    private fun placeCall(record: T) {
        val contact = contactOf(record)
        val mobile = contact.number
        // Blank also covers the empty string a subclass's contactOf gives for a missing mobile.
        if (mobile.isBlank()) {
            Toast.makeText(this, "No phone number for ${contact.name}", Toast.LENGTH_SHORT).show()
            return
        }
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            pendingCallRecord = record
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CALL_PHONE), requestCallPermissionCode)
            return
        }
        CallSession.pendingContact = contact
        startActivity(Intent(Intent.ACTION_CALL, Uri.parse("tel:$mobile")))
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == requestCallPermissionCode) {
            // An empty result array, as delivered when the request is interrupted, counts as a
            // refusal.
            val granted =
                grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
            // Taken and cleared before the retry, so a later, unrelated permission result cannot
            // reuse it.
            val record = pendingCallRecord
            pendingCallRecord = null
            if (granted && record != null) {
                placeCall(record)
            } else {
                Toast.makeText(this, "Call permission is required to place calls.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadList(search: String?, page: Int, append: Boolean) {
        // A fresh load shows the loading text; an append only raises isLoadingMore and leaves the
        // rows on screen.
        if (append) isLoadingMore = true else { tvLoading.visibility = View.VISIBLE; tvLoading.text = "Loading..." }
        // A fresh load takes a new generation and an append keeps the current one, so an append is
        // dropped too once a fresh load starts. Example: a search moves the generation from 3 to
        // 4, and a reply tagged 3 is ignored.
        val generation = if (append) loadGeneration else ++loadGeneration
        lifecycleScope.launch {
            try {
                val response = fetch("Bearer $token", page, search, fBank, fProduct, fStatus)
                // A superseded reply touches neither the rows nor the paging state.
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    val list = response.records ?: emptyList()
                    // Missing page numbers fall back to the requested page, and a missing total to
                    // currentPage, which ends scroll loading.
                    currentPage = response.page ?: page
                    totalPages = response.totalPages ?: currentPage
                    adapter.show(list, append)
                    if (!append) {
                        tvLoading.visibility = if (list.isEmpty()) View.VISIBLE else View.GONE
                        tvLoading.text = "No records found"
                    }
                    response.bankOptions?.let { if (it.isNotEmpty()) bankOptions = it }
                    response.productOptions?.let { if (it.isNotEmpty()) productOptions = it }
                    response.statusOptions?.let { if (it.isNotEmpty()) statusOptions = it }
                } else {
                    if (!append) {
                        tvLoading.visibility = View.VISIBLE
                        tvLoading.text = response.message ?: "Failed to load records"
                    } else {
                        // A failed append keeps the rows already shown and reports with a toast.
                        Toast.makeText(this@FilesListActivity, response.message ?: "Failed to load more", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                if (generation != loadGeneration) return@launch
                if (!append) {
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = "Error: ${e.message}"
                } else {
                    Toast.makeText(this@FilesListActivity, "Error loading more: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Inside finally, so returns for dropped replies and errors also let scrolling
                // request pages again.
                if (append) isLoadingMore = false
            }
        }
    }

    private fun spinnerAdapterFor(options: List<FilterOption>, allLabel: String): ArrayAdapter<String> {
        // The All row sits at position 0, so option i appears at position i + 1; preselect and
        // selectedIdOrNull both rely on this offset.
        val labels = mutableListOf(allLabel)
        options.forEach { labels.add(it.label) }
        return ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, labels)
    }

    private fun showFilterDialog() {
        val ctx = this
        val density = resources.displayMetrics.density
        val pad = (16 * density).toInt()
        val smallPad = (12 * density).toInt()

        val scroll = ScrollView(ctx)
        val container = LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL; setPadding(pad, pad, pad, pad) }
        scroll.addView(container)

        fun label(text: String) {
            container.addView(TextView(ctx).apply { this.text = text; textSize = 13f; setPadding(0, smallPad, 0, 4) })
        }

        val spinBank = Spinner(ctx).apply { adapter = spinnerAdapterFor(bankOptions, "All") }
        label("Bank"); container.addView(spinBank)

        val spinProduct = Spinner(ctx).apply { adapter = spinnerAdapterFor(productOptions, "All") }
        label("Product"); container.addView(spinProduct)

        val spinStatus = Spinner(ctx).apply { adapter = spinnerAdapterFor(statusOptions, "All") }
        label("Status"); container.addView(spinStatus)

        fun preselect(spinner: Spinner, options: List<FilterOption>, value: Int?) {
            if (value == null) return
            // Option ids are strings; one that does not parse as an integer never matches a stored
            // filter.
            val idx = options.indexOfFirst { it.id.toIntOrNull() == value }
            // No match leaves the spinner on All, its default first row.
            if (idx >= 0) spinner.setSelection(idx + 1)
        }
        preselect(spinBank, bankOptions, fBank)
        preselect(spinProduct, productOptions, fProduct)
        preselect(spinStatus, statusOptions, fStatus)

        // Search saves the spinner choices as filters and Reset clears all three; both reload page
        // 1 with the current search text, and Cancel changes nothing.
        AlertDialog.Builder(ctx)
            .setTitle("Filter")
            .setView(scroll)
            .setPositiveButton("Search") { _, _ ->
                fBank = selectedIdOrNull(spinBank, bankOptions)
                fProduct = selectedIdOrNull(spinProduct, productOptions)
                fStatus = selectedIdOrNull(spinStatus, statusOptions)
                loadList(etSearch.text?.toString(), 1, false)
            }
            .setNeutralButton("Reset") { _, _ ->
                fBank = null; fProduct = null; fStatus = null
                loadList(etSearch.text?.toString(), 1, false)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun selectedIdOrNull(spinner: Spinner, options: List<FilterOption>): Int? {
        val pos = spinner.selectedItemPosition
        // Position 0 is All and -1 is no selection; both mean no filter. Position 2 maps to
        // options[1], sent only if its id parses as an integer.
        if (pos <= 0) return null
        return options.getOrNull(pos - 1)?.id?.toIntOrNull()
    }
}
