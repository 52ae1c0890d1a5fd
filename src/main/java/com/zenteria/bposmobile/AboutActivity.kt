/*
 * Shows an about screen: the activity hosts a nested fragment that renders a fixed HTML page in a
 * WebView, and its options menu offers an email action. The activity adds the fragment only on
 * first creation, and the fragment builds the HTML string, appending the result of
 * Utilities.getServiceInfo, and loads it. Choosing the email item builds an ACTION_SEND intent
 * whose subject joins the app name, the retail network name from default shared preferences and a
 * fixed subject string.
 */
package com.zenteria.bposmobile

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment

class AboutActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        // Only on a fresh start, because after recreation the fragment manager restores the
        // existing fragment, and adding again would put a second copy in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.container, PlaceholderFragment())
                    .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_about, menu)
        // Returning true makes the inflated menu visible.
        return true
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle item selection
        return when (item.itemId) {
            // This item is handled here and reported as consumed by returning true, while any
            // other item falls through to the superclass.
            R.id.action_email -> {
                val intent = Intent(Intent.ACTION_SEND)
                intent.type = "plain/text"
                intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(resources.getString(R.string.company_email)))
                // The subject takes the form "<app name>, <retailNetworkName>. <subject string>".
                // When the preference is unset the middle part is empty, giving for example "App,
                // . Subject".
                intent.putExtra(Intent.EXTRA_SUBJECT, resources.getString(R.string.app_name) + ", " + PreferenceManager.getDefaultSharedPreferences(this).getString("retailNetworkName", "") + ". " + resources.getString(R.string.company_email_subject))
                intent.putExtra(Intent.EXTRA_TEXT, resources.getString(R.string.company_email_default))
                startActivity(intent)
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    class PlaceholderFragment : Fragment() {
        /**
         * Returns the inflated layout after loading the generated page into its WebView. Nothing
         * is kept in fields, so the page is rebuilt on every view creation.
         */
        override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                                  savedInstanceState: Bundle?): View {
            val rootView = inflater.inflate(R.layout.fragment_about, container, false)
            // Fixed about text, with the service information from Utilities inserted into the last
            // paragraph each time the view is built.
            val aboutText = "<html><body><style>p {text-align: justify;}</style>" +
                    "<img src=/><h3>О программе</h3>" +
                    "<p>bPOSmobile - это приложение для торговых точек программ лояльности " +
                    "компании Acme Loyalty." +
                    "</p><p>" +
                    "Приложение позволяет сканировать карты клиентов программ лояльности компании " +
                    "Acme Loyalty, проводить бонусные операции, а также формировать первичную " +
                    "отчетность.</p><h3>О разработчике</h3><p>" +
                    "Acme Loyalty - российская компания-разработчик программ лояльности под ключ." +
                    "<br><a href=\"http://www.acme-loyalty.example\">www.acme-loyalty.example</a></p><p>" +
                    "Адрес эл. почты: helpdesk@acme-loyalty.example" +
                    "<h3>Служебная информация</h3>" +
                    "<p>" + Utilities.getServiceInfo(activity) + "</p></body></html>"
            // A null encoding means the data is not treated as base64, and the MIME type declares
            // UTF-8 for the non-ASCII text.
            rootView.findViewById<WebView>(R.id.aboutWebView).loadData(aboutText, "text/html; charset=UTF-8", null)
            return rootView
        }
    }
}
