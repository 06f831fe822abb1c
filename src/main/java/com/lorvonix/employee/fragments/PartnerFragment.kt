/*
 * Shows the partner dashboard. It reads the stored API token, links the active and inactive cards
 * to their list screens, then fetches the dashboard in a coroutine tied to the view. The response
 * decides whether the loading text hides and whether the team card and admin section appear.
 * Failures show their message in the loading text.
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
import com.lorvonix.employee.PartnersActiveListActivity
import com.lorvonix.employee.PartnersInactiveListActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.RetrofitClient
import kotlinx.coroutines.launch

class PartnerFragment : Fragment(R.layout.fragment_partner) {

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    val prefs = requireActivity().getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE)
    val token = prefs.getString("api_token", null)
    val tvLoading = view.findViewById<TextView>(R.id.tvLoading)

    // Returning here leaves both card listeners unset and skips the request, so without a token
    // the cards do nothing.
    if (token.isNullOrEmpty()) {
      tvLoading.text = "Not logged in. Please log in again."
      return
    }

    view.findViewById<LinearLayout>(R.id.cardPartnerActive).setOnClickListener {
      startActivity(Intent(requireContext(), PartnersActiveListActivity::class.java))
    }
    view.findViewById<LinearLayout>(R.id.cardPartnerInactive).setOnClickListener {
      startActivity(Intent(requireContext(), PartnersInactiveListActivity::class.java))
    }

    // Tied to the view lifecycle, so the request is cancelled if the view is destroyed before it
    // returns.
    viewLifecycleOwner.lifecycleScope.launch {
      try {
        val resp = RetrofitClient.apiService.getPartnerDashboard("Bearer $token")
        if (resp.success) {
          tvLoading.visibility = View.GONE
          // Nothing here hides these views; each is only made visible when its flag is true.
          if (resp.showPartnerTeamCard) {
            view.findViewById<LinearLayout>(R.id.cardPartnerTeam).visibility = View.VISIBLE
          }
          if (resp.isSuperAdmin) {
            view.findViewById<LinearLayout>(R.id.adminSection).visibility = View.VISIBLE
          }
        } else {
          tvLoading.text = resp.message ?: "Failed to load partners"
        }
      } catch (e: Exception) {
        tvLoading.text = "Error: ${e.message}"
      }
    }
  }
}
