package com.lorvonix.employee

// PLACEHOLDER: replaced when its tab lands
class FilesNriListActivity : androidx.appcompat.app.AppCompatActivity()
