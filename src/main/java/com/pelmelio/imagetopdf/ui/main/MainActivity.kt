/*
 * Hosts a two-page pager, with the file list at page 0 and settings at page 1, kept in step with a
 * bottom navigation bar, plus a button that opens CreatePdfActivity. On launch it asks for write
 * storage permission if it is missing, and a grant reloads the file list. The fragments list is
 * shared by the pager adapter, the page listener and the permission callback, so setupUI must fill
 * it before any of them runs.
 */
package com.pelmelio.imagetopdf.ui.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.MenuItem
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.pelmelio.imagetopdf.R
import com.pelmelio.imagetopdf.ui.createPdf.CreatePdfActivity
import com.pelsanex.framework.ads.AdsHelper
import com.pelsanex.framework.ui.PelsaNexActivity
import com.pelsanex.framework.ui.PelsaNexFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.floatingactionbutton.FloatingActionButton

class MainActivity : PelsaNexActivity(),
    BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Request code checked in onRequestPermissionsResult to recognize this request.
     */
    private val REQUEST_STORAGE_PERMISSION = 321

    private lateinit var fragments: List<PelsaNexFragment>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        if (ContextCompat.checkSelfPermission(
                this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat.requestPermissions(
                this,
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                REQUEST_STORAGE_PERMISSION
            )
        }

        // setupUI runs whether or not permission is already granted; the file list loads in its
        // own onResume and again on a grant.
        setupUI()

    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if (requestCode == REQUEST_STORAGE_PERMISSION) {
            // Only the first result is read because exactly one permission was requested; an empty
            // array, as when the request is interrupted, counts as a refusal.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                (fragments[0] as FilesFragment).loadFiles()
            } else {
                Toast.makeText(
                    this,
                    "Please allow storage permission in settings",
                    Toast.LENGTH_LONG
                ).show()
            }
        }
    }

    private fun setupUI() {
        // The order is fixed because the casts elsewhere expect FilesFragment at index 0.
        fragments = listOf(FilesFragment(), SettingsFragment())
        findViewById<ViewPager>(R.id.view_pager).adapter =
            ViewPagerAdapter(supportFragmentManager)
        findViewById<ViewPager>(R.id.view_pager).addOnPageChangeListener(object :
            ViewPager.OnPageChangeListener {
            override fun onPageScrolled(p0: Int, p1: Float, p2: Int) {}

            override fun onPageSelected(position: Int) {
                (fragments[position] as PelsaNexFragment).logSelect()
                // Page 0 maps to the first menu item, page 1 to the third
                findViewById<BottomNavigationView>(R.id.navigation).menu.getItem(
                    if (position == 0) 0 else 2
                ).isChecked = true
                // Runs on every page change, whether by swipe or by navigation tap, with a
                // placement name for each page.
                AdsHelper.showInterstitial(
                    this@MainActivity,
                    if (position == 0) "FilesInterstitial" else "SettingsInterstitial"
                )
            }

            override fun onPageScrollStateChanged(p0: Int) {}

        })
        findViewById<BottomNavigationView>(R.id.navigation).setOnNavigationItemSelectedListener(
            this
        )
        findViewById<BottomNavigationView>(R.id.navigation).performClick()

        findViewById<FloatingActionButton>(R.id.fab).setOnClickListener {
            startActivity(
                Intent(
                    this,
                    CreatePdfActivity::class.java
                )
            )
        }
    }

    override fun onBackPressed() {
        val pager = findViewById<ViewPager>(R.id.view_pager)
        // Back from settings first returns to the file list; only from page 0 does it leave the
        // activity.
        if (pager.currentItem != 0) {
            pager.currentItem = 0
        } else
            super.onBackPressed()
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Every item other than filesFragment selects page 1. The resulting page change runs
        // onPageSelected, which checks the matching menu item.
        findViewById<ViewPager>(R.id.view_pager).currentItem = when (item.itemId) {
            R.id.filesFragment -> 0
            else -> 1
        }
        return true
    }

    /**
     * With this behavior only the visible page's fragment is resumed, so FilesFragment.onResume
     * reloads files each time its page is shown again.
     */
    inner class ViewPagerAdapter(fm: FragmentManager) :
        FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

        override fun getItem(position: Int): Fragment {
            // Returns the instances held in fragments instead of creating new ones.
            return fragments[position]
        }

        override fun getCount() = fragments.size
    }

}
