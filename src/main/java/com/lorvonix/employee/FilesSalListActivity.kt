package com.lorvonix.employee

// PLACEHOLDER: replaced when its tab lands
class FilesSalListActivity : androidx.appcompat.app.AppCompatActivity()
