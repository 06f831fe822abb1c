/*
 * Shows a greeting built from saved login values, offers a confirmed logout, and, when an API
 * token is stored, links five cards to list screens and fills each card's numbers from one
 * dashboard request. Everything happens in onViewCreated, which reads the preferences once. The
 * stored token goes two ways: as the "token" extra to each list activity, and as a Bearer header
 * on the request. With no token, the method stops after the greeting and logout are set up, so the
 * cards get no click handlers and no request is sent.
 */
package com.lorvonix.employee.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lorvonix.employee.EduListActivity
import com.lorvonix.employee.MainActivity
import com.lorvonix.employee.NriListActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.SalListActivity
import com.lorvonix.employee.SenpListActivity
import com.lorvonix.employee.SepListActivity
import com.lorvonix.employee.network.RetrofitClient
import kotlinx.coroutines.launch

class DatabaseFragment : Fragment(R.layout.fragment_database) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The "lorvonix_prefs" file supplies username, rank and api_token, and logout below clears
        // this same file, so what is read here and what is wiped must stay in one place.
        val prefs   = requireActivity().getSharedPreferences("lorvonix_prefs", android.content.Context.MODE_PRIVATE)
        // The "unknown" fallbacks keep the greeting readable when a value is absent, for example
        // "Welcome, unknown (unknown)".
        val username = prefs.getString("username", "unknown")
        val rank     = prefs.getString("rank", "unknown")
        val token    = prefs.getString("api_token", null)

        view.findViewById<TextView>(R.id.tvWelcome).text = "Welcome, $username ($rank)"

        // Logout is wired before the token check, so it still works when the token is missing and
        // the method returns early.
        view.findViewById<ImageButton>(R.id.btnLogout).setOnClickListener {
            AlertDialog.Builder(requireContext())
                .setTitle("Logout")
                .setMessage("Are you sure you want to logout?")
                .setPositiveButton("Logout") { _, _ ->
                    prefs.edit().clear().apply()
                    // The preferences were cleared just above, so MainActivity starts with no
                    // stored username, rank or token.
                    val intent = Intent(requireContext(), MainActivity::class.java)
                    // NEW_TASK together with CLEAR_TASK removes the existing activities in the
                    // task, so Back does not return to this logged-out screen.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
                .setNegativeButton("Cancel", null)
                .show()
        }

        val tvLoading = view.findViewById<TextView>(R.id.tvLoading)

        // An empty string is treated the same as an absent token, which prevents a request with a
        // bare "Bearer " header.
        if (token.isNullOrEmpty()) {
            tvLoading.text = "Not logged in. Please log in again."
            return
        }

        // Each card starts its own list activity and passes the token under the "token" extra key.
        view.findViewById<LinearLayout>(R.id.cardSal).setOnClickListener {
            startActivity(Intent(requireContext(), SalListActivity::class.java).also { i ->
                i.putExtra("token", token); })
             }
        view.findViewById<LinearLayout>(R.id.cardSenp).setOnClickListener {
            startActivity(Intent(requireContext(), SenpListActivity::class.java).also { i ->
                i.putExtra("token", token); })
        }
        view.findViewById<LinearLayout>(R.id.cardSep).setOnClickListener {
            startActivity(Intent(requireContext(), SepListActivity::class.java).also { i ->
                i.putExtra("token", token); })
        }
        view.findViewById<LinearLayout>(R.id.cardNri).setOnClickListener {
            startActivity(Intent(requireContext(), NriListActivity::class.java).also { i ->
                i.putExtra("token", token); })
        }
        view.findViewById<LinearLayout>(R.id.cardEdu).setOnClickListener {
            startActivity(Intent(requireContext(), EduListActivity::class.java).also { i ->
                i.putExtra("token", token); })
        }

        // The coroutine runs in the view's lifecycle scope, so it is cancelled when this
        // fragment's view is destroyed rather than updating views that are gone.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService
                    .getDatabaseDashboard("Bearer $token")

                // On success the loading text is hidden. Otherwise it stays visible and shows the
                // failure text.
                if (response.success) {
                    tvLoading.visibility = View.GONE

                    // Each section may be null, and a null section leaves that card's texts as the
                    // layout set them. For example, total 12 and assigned 3 show "12" and "3
                    // Assigned to me".
                    response.sal?.let {
                        view.findViewById<TextView>(R.id.tvSalCount).text = it.total.toString()
                        view.findViewById<TextView>(R.id.tvSalAssigned).text =
                            "${it.assigned} Assigned to me"
                    }
                    response.senp?.let {
                        view.findViewById<TextView>(R.id.tvSenpCount).text = it.total.toString()
                        view.findViewById<TextView>(R.id.tvSenpAssigned).text =
                            "${it.assigned} Assigned to me"
                    }
                    response.sep?.let {
                        view.findViewById<TextView>(R.id.tvSepCount).text = it.total.toString()
                        view.findViewById<TextView>(R.id.tvSepAssigned).text =
                            "${it.assigned} Assigned to me"
                    }
                    response.nri?.let {
                        view.findViewById<TextView>(R.id.tvNriCount).text = it.total.toString()
                        view.findViewById<TextView>(R.id.tvNriAssigned).text =
                            "${it.assigned} Assigned to me"
                    }
                    response.edu?.let {
                        view.findViewById<TextView>(R.id.tvEduCount).text = it.total.toString()
                        view.findViewById<TextView>(R.id.tvEduAssigned).text =
                            "${it.assigned} Assigned to me"
                    }
                } else {
                    // When the server sends no message, a fixed fallback is shown instead.
                    tvLoading.text = response.message ?: "Failed to load dashboard"
                }
            } catch (e: Exception) {
                // Errors thrown by the request or while reading its result end up here. The text
                // shown depends on the exception message.
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }
}
