/*
 * Shows how many agents belong to the signed-in user. It reads the saved API token from shared
 * preferences and sends it as a Bearer header to fetch a dashboard summary. Tapping the agent card
 * opens the agent list screen and passes the token along. If no token is stored, only a login
 * message appears.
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
import com.lorvonix.employee.AgentDataListActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.RetrofitClient
import kotlinx.coroutines.launch

class AgentDataFragment : Fragment(R.layout.fragment_agent_data) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val prefs = requireActivity().getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE)
        val token = prefs.getString("api_token", null)
        val tvLoading = view.findViewById<TextView>(R.id.tvLoading)

        // A missing or empty token returns early, so neither the card's click handler nor the
        // request is set up.
        if (token.isNullOrEmpty()) {
            tvLoading.text = "Not logged in. Please log in again."
            return
        }

        view.findViewById<LinearLayout>(R.id.cardMyAgent).setOnClickListener {
            startActivity(Intent(requireContext(), AgentDataListActivity::class.java).apply {
                putExtra("token", token)
            })
        }

        // The request runs in the view's lifecycle scope, so it is cancelled when the view is
        // destroyed and never writes to views that no longer exist.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val res = RetrofitClient.apiService.getAgentDataDashboard("Bearer $token")
                if (res.success) {
                    tvLoading.visibility  = View.GONE
                    view.findViewById<TextView>(R.id.tvMyAgentCount)
                        .text = res.myAgentTotal.toString()
                } else {
                    // A failed response with a null message falls back to the fixed text.
                    tvLoading.text = res.message ?: "Failed to load agent data"
                }
            } catch (e: Exception) {
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }
}
