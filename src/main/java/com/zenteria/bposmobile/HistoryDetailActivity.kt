/*
 * Hosts a HistoryDetailFragment built from the identifier and card number passed as Intent extras
 * under that fragment's ARG_ keys.
 */
package com.zenteria.bposmobile

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

class HistoryDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history_detail)

        // The fragment is only added on first creation; after recreation the fragment manager
        // restores the existing one, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.history_detail_container,
                            HistoryDetailFragment.newInstance(intent.getStringExtra(HistoryDetailFragment.ARG_IDENTIFIER),
                                    intent.getStringExtra(HistoryDetailFragment.ARG_CARD_NUMBER)))
                    .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }
}
