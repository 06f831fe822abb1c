/*
 * Chooses between the login form and the home screen from the stored token, both laid out in one
 * view and switched by visibility. A successful login stores the token, user name and rank in the
 * shared preferences that the list and detail screens read, then shows home, whose tab buttons
 * swap fragments in one container.
 */
package com.lorvonix.employee

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.lorvonix.employee.fragments.AgentDataFragment
import com.lorvonix.employee.fragments.AppointmentFragment
import com.lorvonix.employee.fragments.DatabaseFragment
import com.lorvonix.employee.fragments.FilesFragment
import com.lorvonix.employee.fragments.PartnerFragment
import com.lorvonix.employee.network.LoginRequest
import com.lorvonix.employee.network.RetrofitClient
import kotlinx.coroutines.launch

/**
 * The launcher: the login form without a stored token, else the home with its five tabs.
 */
class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        val prefs = getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE)
        // A missing or empty token counts as logged out.
        if (prefs.getString("api_token", null).isNullOrEmpty()) showLogin() else showHome()
    }

    private fun showLogin() {
        findViewById<LinearLayout>(R.id.loginForm).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.homeLayout).visibility = View.GONE
        val etUsername = findViewById<EditText>(R.id.etUsername)
        val etPassword = findViewById<EditText>(R.id.etPassword)
        val btnLogin = findViewById<Button>(R.id.btnLogin)

        btnLogin.setOnClickListener {
            // Only the username is trimmed; the password is sent exactly as typed.
            val username = etUsername.text.toString().trim()
            val password = etPassword.text.toString()
            if (username.isEmpty() || password.isEmpty()) {
                Toast.makeText(this, "Please enter username and password", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // Disabled while the request runs so repeated taps do not send several logins; it is
            // enabled again after success, refusal or error alike.
            btnLogin.isEnabled = false
            lifecycleScope.launch {
                try {
                    val response = RetrofitClient.apiService.login(LoginRequest(username, password))
                    val token = response.token
                    // A success flag without a non-empty token is treated as a failed login, so no
                    // empty token is stored here.
                    if (response.success && !token.isNullOrEmpty()) {
                        // The reply's username is preferred over the typed one; a null rank
                        // removes any stored rank.
                        getSharedPreferences("lorvonix_prefs", Context.MODE_PRIVATE).edit()
                            .putString("api_token", token)
                            .putString("username", response.user?.username ?: username)
                            .putString("rank", response.user?.rank)
                            .apply()
                        showHome()
                    } else {
                        Toast.makeText(this@MainActivity, response.message ?: "Login failed", Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) {
                    Toast.makeText(this@MainActivity, "Error: ${e.message}", Toast.LENGTH_SHORT).show()
                }
                btnLogin.isEnabled = true
            }
        }
    }

    private fun showHome() {
        findViewById<LinearLayout>(R.id.loginForm).visibility = View.GONE
        findViewById<LinearLayout>(R.id.homeLayout).visibility = View.VISIBLE

        fun show(fragment: Fragment) {
            // replace drops whatever fragment the container held, so one tab is attached at a
            // time; each tap builds a new fragment instance.
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commit()
        }

        findViewById<Button>(R.id.btnTabDatabase).setOnClickListener { show(DatabaseFragment()) }
        findViewById<Button>(R.id.btnTabAppointment).setOnClickListener { show(AppointmentFragment()) }
        findViewById<Button>(R.id.btnTabFiles).setOnClickListener { show(FilesFragment()) }
        findViewById<Button>(R.id.btnTabPartner).setOnClickListener { show(PartnerFragment()) }
        findViewById<Button>(R.id.btnTabAgentData).setOnClickListener { show(AgentDataFragment()) }
        // After recreation the fragment manager restores the previous tab, so the Database tab is
        // added only when the container is empty.
        if (supportFragmentManager.findFragmentById(R.id.fragmentContainer) == null) show(DatabaseFragment())
    }
}
