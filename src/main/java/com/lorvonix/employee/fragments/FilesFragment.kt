/*
 * Reads the stored API token, links five cards to file list activities, and fills five counts from
 * a single files-dashboard request. A missing or empty token stops the method before any card is
 * wired or any request is made. Unlike the database screen, each count comes straight from a
 * response field, so there is no per-section object to check.
 */
package com.lorvonix.employee.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lorvonix.employee.FilesEduListActivity
import com.lorvonix.employee.FilesNriListActivity
import com.lorvonix.employee.FilesSalListActivity
import com.lorvonix.employee.FilesSenpListActivity
import com.lorvonix.employee.FilesSepListActivity
import com.lorvonix.employee.R
import com.lorvonix.employee.network.RetrofitClient
import kotlinx.coroutines.launch

class FilesFragment : Fragment(R.layout.fragment_files) {

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val prefs = requireActivity().getSharedPreferences("lorvonix_prefs", android.content.Context.MODE_PRIVATE)
        // Only the token is read here. Nothing in this screen changes or clears the preferences.
        val token = prefs.getString("api_token", null)

        val tvLoading = view.findViewById<TextView>(R.id.tvLoading)

        if (token.isNullOrEmpty()) {
            tvLoading.text = "Not logged in. Please log in again."
            return
        }

        // Tap to drill in
        view.findViewById<LinearLayout>(R.id.cardSal).setOnClickListener {
            // The token goes to each file list activity under the "token" extra key.
            startActivity(Intent(requireContext(), FilesSalListActivity::class.java).also { it.putExtra("token", token) })
        }
        view.findViewById<LinearLayout>(R.id.cardSenp).setOnClickListener {
            startActivity(Intent(requireContext(), FilesSenpListActivity::class.java).also { it.putExtra("token", token) })
        }
        view.findViewById<LinearLayout>(R.id.cardSep).setOnClickListener {
            startActivity(Intent(requireContext(), FilesSepListActivity::class.java).also { it.putExtra("token", token) })
        }
        view.findViewById<LinearLayout>(R.id.cardNri).setOnClickListener {
            startActivity(Intent(requireContext(), FilesNriListActivity::class.java).also { it.putExtra("token", token) })
        }
        // This card uses the id cardFilesEdu in fragment_files, unlike the other four, whose ids
        // match the database layout.
        view.findViewById<LinearLayout>(R.id.cardFilesEdu).setOnClickListener {
            startActivity(Intent(requireContext(), FilesEduListActivity::class.java).also { it.putExtra("token", token) })
        }

        // Tied to the view's lifecycle scope, so the request is cancelled when the view is
        // destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            try {
                val response = RetrofitClient.apiService.getFilesDashboard("Bearer $token")
                if (response.success) {
                    tvLoading.visibility = View.GONE
                    // Each field is shown with toString, for example sal = 7 shows "7".
                    view.findViewById<TextView>(R.id.tvSalCount).text  = response.sal.toString()
                    view.findViewById<TextView>(R.id.tvSenpCount).text = response.senp.toString()
                    view.findViewById<TextView>(R.id.tvSepCount).text  = response.sep.toString()
                    view.findViewById<TextView>(R.id.tvNriCount).text  = response.nri.toString()
                    view.findViewById<TextView>(R.id.tvEduCount).text  = response.edu.toString()
                } else {
                    // The loading text stays visible and shows the server message, or a fixed
                    // fallback when there is none.
                    tvLoading.text = response.message ?: "Failed to load files"
                }
            } catch (e: Exception) {
                // Exceptions from the request are shown in place of the loading text.
                tvLoading.text = "Error: ${e.message}"
            }
        }
    }
}
