package com.lorvonix.employee

// PLACEHOLDER: replaced when its tab lands
class FilesSepListActivity : androidx.appcompat.app.AppCompatActivity()
