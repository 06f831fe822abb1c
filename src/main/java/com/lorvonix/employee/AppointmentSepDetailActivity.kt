package com.lorvonix.employee

// PLACEHOLDER: replaced when its tab lands
class AppointmentSepDetailActivity : androidx.appcompat.app.AppCompatActivity()
