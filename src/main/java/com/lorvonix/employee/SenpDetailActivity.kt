package com.lorvonix.employee

// PLACEHOLDER: replaced when its tab lands
class SenpDetailActivity : androidx.appcompat.app.AppCompatActivity()
