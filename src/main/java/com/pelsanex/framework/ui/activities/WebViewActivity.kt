package com.pelsanex.framework.ui.activities

import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.pelsanex.framework.R
import com.pelsanex.framework.app.PelsaNexConfig

/**
 * Shows the page given in the "link" extra, or the one an app link names. The back icon in the
 * toolbar closes the screen.
 */
class WebViewActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)!!
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationOnClickListener { finish() }

        val webView = findViewById<WebView>(R.id.webView)!!
        webView.settings.javaScriptEnabled = true
        // Having a client keeps links inside this WebView instead of opening a browser.
        webView.webViewClient = object : WebViewClient() {
            // Called for main-frame errors only: on API 23+ the default request-based
            // onReceivedError forwards here when the request is for the main frame.
            @Deprecated("Deprecated in Java")
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                showNoConnection()
            }
        }

        // A <appScheme>://link/<page> link, as the subscription screen makes, names one of the
        // configured pages.
        val link = intent.getStringExtra("link") ?: when (intent.data?.lastPathSegment) {
            "Terms and Conditions" -> PelsaNexConfig.termsOfUseLink
            "Privacy Policy" -> PelsaNexConfig.privacyPolicyLink
            else -> null
        }
        if (link.isNullOrBlank()) {
            showNoConnection()
        } else {
            webView.loadUrl(link)
        }
    }

    private fun showNoConnection() {
        Toast.makeText(this, R.string.no_internet_connection, Toast.LENGTH_LONG).show()
    }
}
