package com.lorvonix.employee

// PLACEHOLDER: replaced when its tab lands
class FilesSenpListActivity : androidx.appcompat.app.AppCompatActivity()
