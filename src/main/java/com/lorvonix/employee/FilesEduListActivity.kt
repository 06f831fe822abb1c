package com.lorvonix.employee

// PLACEHOLDER: replaced when its tab lands
class FilesEduListActivity : androidx.appcompat.app.AppCompatActivity()
