package com.lorvonix.employee

// PLACEHOLDER: replaced when its tab lands
class AgentDataListActivity : androidx.appcompat.app.AppCompatActivity()
