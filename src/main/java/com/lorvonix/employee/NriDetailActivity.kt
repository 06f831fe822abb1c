package com.lorvonix.employee

// PLACEHOLDER: replaced when its tab lands
class NriDetailActivity : androidx.appcompat.app.AppCompatActivity()
