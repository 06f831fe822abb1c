package com.lorvonix.employee

// PLACEHOLDER: replaced when its tab lands
class PartnersInactiveListActivity : androidx.appcompat.app.AppCompatActivity()
