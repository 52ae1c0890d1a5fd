package com.zenteria.bposmobile

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts the saved cards list.
 */
class HistoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        // On recreation the fragment manager restores the list, so it is added only once.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.container, HistoryFragment.newInstance())
                .commit()
        }
    }
}
