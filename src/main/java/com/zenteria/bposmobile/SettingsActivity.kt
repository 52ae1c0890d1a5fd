/*
 * Puts the framework SettingsFragment straight into the window's content view, without a layout of
 * its own.
 */
package com.zenteria.bposmobile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts the framework preference screen SettingsFragment.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            // This is the framework fragment manager, not the support one, because
            // SettingsFragment goes into it. A recreated activity gets the fragment back restored.
            fragmentManager.beginTransaction()
                .replace(android.R.id.content, SettingsFragment())
                .commit()
        }
    }
}
