package com.talratia.activities

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView
import com.talratia.R

/**
 * Lets the guest pick the kind of visit; the filter picked narrows the locator's store search.
 */
class VisitType : BrandedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.visit_type)

        val filters = branding.getServiceFilters(null)
        val list = findViewById<ListView>(R.id.visit_type_list)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, filters)
        list.setOnItemClickListener { _, _, position, _ ->
            nciApp.filterKey = branding.translateServiceFilter(filters[position])
            nciApp.saveGuest()
            startActivity(Intent(this, LocatorActivity::class.java))
        }
    }
}
