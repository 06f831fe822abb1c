package com.lorvonix.employee

// PLACEHOLDER: replaced when its tab lands
class AppointmentSalListActivity : androidx.appcompat.app.AppCompatActivity()
