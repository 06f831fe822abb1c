/*
 * Shows the signed-in user's name and rank from the shared preferences file, opens a list screen
 * for each tapped category card, and fills in per-category totals and assigned counts from a
 * dashboard request. The request runs in lifecycleScope, so it is cancelled when the activity is
 * destroyed, and its results update views on the main thread. The loading label also serves as the
 * status line: it is hidden on success, or shows a server message, the exception text or a
 * not-logged-in notice.
 */
package com.lorvonix.employee

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.lorvonix.employee.network.RetrofitClient
import kotlinx.coroutines.launch

class DashboardActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_dashboard)

        val sharedPreferences = getSharedPreferences("lorvonix_prefs", MODE_PRIVATE)
        // A missing username or rank shows as "unknown" in the greeting.
        val username = sharedPreferences.getString("username", "unknown")
        val rank = sharedPreferences.getString("rank", "unknown")
        val token = sharedPreferences.getString("api_token", null)

        val tvWelcome = findViewById<TextView>(R.id.tvWelcome)
        tvWelcome.text = "Welcome, $username ($rank)"

        val tvLoading = findViewById<TextView>(R.id.tvLoading)

        // Set click listeners
        findViewById<View>(R.id.cardSal).setOnClickListener {
            startActivity(Intent(this, SalListActivity::class.java))
        }
        findViewById<View>(R.id.cardSenp).setOnClickListener {
            startActivity(Intent(this, SenpListActivity::class.java))
        }
        findViewById<View>(R.id.cardSep).setOnClickListener {
            startActivity(Intent(this, SepListActivity::class.java))
        }
        findViewById<View>(R.id.cardEdu).setOnClickListener {
            startActivity(Intent(this, EduListActivity::class.java))
        }

        // Fetch stats
        if (!token.isNullOrEmpty()) {
            lifecycleScope.launch {
                try {
                    val response = RetrofitClient.apiService.getDatabaseDashboard("Bearer $token")
                    if (response.success) {
                        tvLoading.visibility = View.GONE
                        
                        // Each category block in the response is optional, and a null block leaves
                        // that card's views untouched, so a partial response still fills the other
                        // cards. For example, a sal block with total 40 and assigned 7 shows "40"
                        // and "7 Assigned to me".
                        response.sal?.let {
                            findViewById<TextView>(R.id.tvSalCount).text = it.total.toString()
                            findViewById<TextView>(R.id.tvSalAssigned).text = "${it.assigned} Assigned to me"
                        }
                        
                        response.senp?.let {
                            findViewById<TextView>(R.id.tvSenpCount).text = it.total.toString()
                            findViewById<TextView>(R.id.tvSenpAssigned).text = "${it.assigned} Assigned to me"
                        }

                        response.sep?.let {
                            findViewById<TextView>(R.id.tvSepCount).text = it.total.toString()
                            findViewById<TextView>(R.id.tvSepAssigned).text = "${it.assigned} Assigned to me"
                        }

                        response.nri?.let {
                            findViewById<TextView>(R.id.tvNriCount).text = it.total.toString()
                            findViewById<TextView>(R.id.tvNriAssigned).text = "${it.assigned} Assigned to me"
                        }

                        response.edu?.let {
                            findViewById<TextView>(R.id.tvEduCount).text = it.total.toString()
                            findViewById<TextView>(R.id.tvEduAssigned).text = "${it.assigned} Assigned to me"
                        }

                    } else {
                        // A null server message falls back to a generic text, and the loading
                        // label stays visible to show it.
                        tvLoading.text = response.message ?: "Failed to load dashboard"
                    }
                } catch (e: Exception) {
                    tvLoading.text = "Error: ${e.message}"
                }
            }
        } else {
            tvLoading.text = "Not logged in. Please log in again."
        }
    }
}
