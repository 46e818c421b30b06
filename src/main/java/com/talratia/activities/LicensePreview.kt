package com.talratia.activities

import android.os.Bundle
import util.ResourceReader
import com.talratia.R

/**
 * Shows the licence notices of the software the app is built with.
 */
class LicensePreview : BrandedActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.license_preview)
        setTextViewText(R.id.license_text, ResourceReader.readRaw(resources, R.raw.licenses))
    }
}
