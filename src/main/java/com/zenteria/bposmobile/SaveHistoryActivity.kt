/*
 * Hosts SaveHistoryFragment and passes it the "cardNumber" extra from its starting Intent. When
 * the fragment reports a saved item, it opens HistoryActivity and finishes itself, so Back does
 * not return to the save screen.
 */
package com.zenteria.bposmobile

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity

class SaveHistoryActivity : AppCompatActivity(), SaveHistoryFragment.OnFragmentInteractionListener {
    override fun onSaveHistoryItem() {
        startActivity(Intent(this, HistoryActivity::class.java))
        finish()
    }

    /**
     * Returns true without inflating any menu, so the options menu is enabled but has no items.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_save_history)
        // Adds the fragment only on first creation, because after recreation the fragment manager
        // restores it and a second add would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(
                R.id.save_history_container,
                SaveHistoryFragment.newInstance(intent.getStringExtra("cardNumber"))
            )
                .commit()
        }
    }
}
