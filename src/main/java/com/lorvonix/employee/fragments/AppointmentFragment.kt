/*
 * Shows five appointment counts (sal, senp, sep, nri and edu), each on its own card, and each card
 * opens a matching list screen. The token is read once from shared preferences. It is used both as
 * the Bearer header for a single dashboard request and as the "token" extra passed to every list
 * screen. The loading text doubles as the status line: it is hidden only when the request
 * succeeds, and otherwise shows the login, failure or error message.
 */
package com.lorvonix.employee.fragments

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lorvonix.employee.AppointmentEduListActivity
import com.lorvonix.employee.AppointmentNriListActivity
import com.lorvonix.employee.AppointmentSalListActivity
import com.lorvonix.employee.AppointmentSenpListActivity
import com.lorvonix.employee.AppointmentSepListActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.RetrofitClient
import kotlinx.coroutines.launch

class AppointmentFragment : Fragment(R.layout.fragment_appointment) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The file and key must match the ones AgentDataFragment reads.
        val prefs = requireActivity().getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("api_token", null)
        val tvLoading = view.findViewById<TextView>(R.id.tvLoading)

        // Returning here leaves all five cards without click handlers and skips the request. The
        // screen then shows only the login message.
        if (token.isNullOrEmpty()) {
            tvLoading.text = "Not logged in. Please log in again."
            return
        }

        // The same token is sent to every list activity under the key "token". A screen that reads
        // a different key would receive nothing.
        view.findViewById<LinearLayout>(R.id.cardSal).setOnClickListener {
            startActivity(Intent(requireContext(), AppointmentSalListActivity::class.java).apply {
                putExtra("token", token)
            })
        }
        view.findViewById<LinearLayout>(R.id.cardSenp).setOnClickListener {
            startActivity(Intent(requireContext(), AppointmentSenpListActivity::class.java).apply {
                putExtra("token", token)
            })
        }
        view.findViewById<LinearLayout>(R.id.cardSep).setOnClickListener {
            startActivity(Intent(requireContext(), AppointmentSepListActivity::class.java).apply {
                putExtra("token", token)
            })
        }
        view.findViewById<LinearLayout>(R.id.cardNri).setOnClickListener {
            startActivity(Intent(requireContext(), AppointmentNriListActivity::class.java).apply {
                putExtra("token", token)
            })
        }
        view.findViewById<LinearLayout>(R.id.cardEdu).setOnClickListener {
            startActivity(Intent(requireContext(), AppointmentEduListActivity::class.java).apply {
                putExtra("token", token)
            })
        }

        // All five counts come from one response. They are loaded in the view's lifecycle scope,
        // so leaving the screen cancels the call before it can touch the views.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = RetrofitClient.apiService.getAppointmentDashboard("Bearer $token")
                // The count views are written only on success. On failure they keep whatever the
                // layout shows by default.
                if (res.success) {
                    tvLoading.visibility = View.GONE
                    view.findViewById<TextView>(R.id.tvSalCount).text  = res.sal.toString()
                    view.findViewById<TextView>(R.id.tvSenpCount).text = res.senp.toString()
                    view.findViewById<TextView>(R.id.tvSepCount).text  = res.sep.toString()
                    view.findViewById<TextView>(R.id.tvNriCount).text  = res.nri.toString()
                    view.findViewById<TextView>(R.id.tvEduCount).text  = res.edu.toString()
                } else {
                    // A null server message falls back to the fixed text.
                    tvLoading.text = res.message ?: "Failed to load appointments"
                }
            } catch (e: Exception) {
                // Any exception, such as a network failure or a response that cannot be parsed, is
                // shown in the loading text instead of crashing the fragment.
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }
}
