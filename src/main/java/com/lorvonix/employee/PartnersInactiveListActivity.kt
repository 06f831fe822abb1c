/*
 * Shows a searchable, paged list of inactive partners fetched with the saved API token. Text typed
 * in etSearch is debounced and starts a fresh load of page 1, while scrolling near the end appends
 * the next page. Both paths go through loadList, which shares currentPage, totalPages,
 * isLoadingMore and loadGeneration with the listeners. The generation counter lets a newer fresh
 * load discard replies from older ones. Results replace or extend the adapter's data, and
 * tvLoading serves as the loading, empty and error message.
 */
package com.lorvonix.employee

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.lorvonix.employee.adapters.PartnerListAdapter
import com.lorvonix.employee.network.RetrofitClient

import kotlinx.coroutines.launch

/** The inactive partners: search and paging over api/partners_inactive_list.php; a tap opens the partner. */
class PartnersInactiveListActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    private lateinit var etSearch: EditText
    private lateinit var tvLoading: TextView
    private lateinit var adapter: PartnerListAdapter

    /**
     * Read once in onCreate. A missing preference yields an empty string, which is still sent
     * after the Bearer prefix.
     */
    var token = ""
    private val searchHandler = Handler(Looper.getMainLooper())
    private var searchRunnable: Runnable? = null

    /**
     * Both values come from the last successful reply. The scroll listener asks for more only
     * while currentPage is below totalPages, so the starting pair of 1 and 1 blocks appending
     * until the first reply arrives.
     */
    private var currentPage = 1
    private var totalPages = 1
    /**
     * Set only by appending loads and cleared in their finally block, so the scroll listener
     * starts at most one next-page request at a time.
     */
    private var isLoadingMore = false
    /** Counts fresh loads; a reply to an earlier load, or to one of its pages, is dropped. */
    private var loadGeneration = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_partners_inactive_list)

        recyclerView = findViewById(R.id.rvPartnerList)
        etSearch = findViewById(R.id.etSearch)
        tvLoading = findViewById(R.id.tvLoading)

        val prefs = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
        token = prefs.getString("api_token", "") ?: ""

        adapter = PartnerListAdapter(emptyList())
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(rv, dx, dy)
                // Loads the next page once the last visible row is within 5 of the end.
                if (dy > 0 && !isLoadingMore && currentPage < totalPages) {
                    val visible = layoutManager.childCount
                    val total = layoutManager.itemCount
                    val first = layoutManager.findFirstVisibleItemPosition()
                    // Example: 10 rows visible from position 36 of 50 gives 46, which is at least
                    // 45, so page currentPage + 1 is requested.
                    if (visible + first >= total - 5)
                        // The current search text is passed so the next page uses the same filter
                        // as the rows already shown.
                        loadList(etSearch.text?.toString(), currentPage + 1, append = true)
                }
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                // Debounce: only text left unchanged for 400 ms reloads page 1.
                searchRunnable?.let { searchHandler.removeCallbacks(it) }
                searchRunnable = Runnable { loadList(s?.toString(), 1, append = false) }
                searchHandler.postDelayed(searchRunnable!!, 400)
            }
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // The first load has no search filter and raises loadGeneration to 1.
        loadList(null, 1, append = false)
    }

    private fun loadList(search: String?, page: Int, append: Boolean) {
        if (append) isLoadingMore = true else {
            tvLoading.visibility = View.VISIBLE
            tvLoading.text = "Loading..."
        }
        // A fresh load takes a new generation, while an append reuses the current one. Example: a
        // page 3 request made in generation 2 is ignored if its reply arrives after a new search
        // has raised the counter to 3, so old rows are never appended to the new list.
        val generation = if (append) loadGeneration else ++loadGeneration
        lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getPartnersInactiveList("Bearer $token", page, search)
                if (generation != loadGeneration) return@launch
                if (response.success) {
                    val records = response.records ?: emptyList()
                    // A reply without page falls back to the requested page. One without
                    // totalPages makes totalPages equal to currentPage, which stops further
                    // appends.
                    currentPage = response.page ?: page
                    totalPages  = response.totalPages ?: currentPage
                    if (append) {
                        adapter.addData(records)
                    } else {
                        adapter.updateData(records)
                        // The text is set to the empty message but is shown only when this page
                        // has no records.
                        tvLoading.visibility = if (records.isEmpty()) View.VISIBLE else View.GONE
                        tvLoading.text = "No records found"
                    }
                } else {
                    if (!append) {
                        tvLoading.visibility = View.VISIBLE
                        tvLoading.text = response.message ?: "Failed to load records"
                    } else {
                        Toast.makeText(this@PartnersInactiveListActivity, response.message ?: "Failed to load more", Toast.LENGTH_SHORT).show()
                    }
                }
            } catch (e: Exception) {
                if (generation != loadGeneration) return@launch
                if (!append) {
                    tvLoading.visibility = View.VISIBLE
                    tvLoading.text = "Error: ${e.message}"
                } else {
                    Toast.makeText(this@PartnersInactiveListActivity, "Error loading more: ${e.message}", Toast.LENGTH_SHORT).show()
                }
            } finally {
                // Runs even when the reply was discarded as stale, so an abandoned append never
                // leaves paging blocked.
                if (append) isLoadingMore = false
            }
        }
    }
}
