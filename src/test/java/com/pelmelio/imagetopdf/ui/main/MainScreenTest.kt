/*
 * Drives MainActivity under Robolectric against real files in the app's external "PDFfiles"
 * folder. It checks the files list, each row's menu, the settings tab and back navigation. Each
 * test writes PDFs with pdf(), launches the activity with start(), then clicks views and reads
 * them back. After each click, idle() drains the main looper so that posted work, dialogs and list
 * refreshes land before the assertions. rows() and rowAction() locate list rows and the row menu,
 * and settings() switches the bottom navigation to reach the nested preference screen.
 */
package com.pelmelio.imagetopdf.ui.main

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreferenceCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.ump.ConsentStandIn
import com.pelmelio.imagetopdf.R
import com.pelmelio.imagetopdf.assertSharesPdf
import com.pelmelio.imagetopdf.clearFileProviderCache
import com.pelsanex.framework.app.PelsaNexConfig
import com.pelsanex.framework.notificationBar.PelsaNexBar
import com.pelsanex.framework.notificationBar.PelsaNexBarService
import com.pelsanex.framework.ui.activities.WebViewActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The main screen (files list and its row actions, settings tab, bottom navigation). */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    /**
     * Robolectric's application; tests use its shadow to grant permissions and to read the
     * activities and services it records as started or stopped.
     */
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * A getter rather than a stored value, so each access calls getExternalFilesDir again; the !!
     * fails the test if the platform returns null.
     */
    private val dir: File get() = app.getExternalFilesDir("PDFfiles")!!

    @Before
    fun setUp() {
        // Both calls reset shared state before any activity is built. With required false, the ads
        // category stays hidden unless a test sets it back to true, as the personalized-ads test
        // does.
        clearFileProviderCache()
        ConsentStandIn.required = false
    }

    /**
     * Robolectric's paused main looper holds posted tasks until told to run them, so this runs
     * everything queued so far.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Writes size zero bytes and moves the modified time back by age minutes from a fixed base, so
     * a larger age means an older file: age 30 sets it 1,800,000 ms below the base, and age 0
     * leaves it at the base.
     */
    private fun pdf(name: String, age: Long, size: Int = 100) = File(dir, name).apply {
        writeBytes(ByteArray(size))
        setLastModified(1_700_000_000_000 - age * 60_000)
    }

    private fun start(grant: Boolean = true): MainActivity {
        // Granting before the activity is built means the permission is present when MainActivity
        // first loads its list; grant = false lets a test take the refusal path.
        if (grant) shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // setup() drives the activity through create, start, resume and visible, so the list is
        // already populated after the idle.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return activity
    }

    /**
     * Only rows the RecyclerView has laid out as children are returned, in display order, which
     * the tests use to check sorting.
     */
    private fun rows(activity: Activity): List<View> {
        idle()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)!!
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    private fun names(activity: Activity) =
        rows(activity).map { it.findViewById<TextView>(R.id.file_name)!!.text.toString() }

    /** Opens the row's menu from its more button and picks [title]. */
    private fun rowAction(activity: Activity, row: Int, title: String) {
        // The more button opens an AlertDialog whose adapter holds MenuItems. The assertion pins
        // the menu to exactly these four entries in this order before clicking, so adding,
        // removing or reordering an item fails every test that uses a row action.
        rows(activity)[row].findViewById<View>(R.id.more_button)!!.performClick()
        idle()
        val menu = shadowOf(ShadowAlertDialog.getLatestAlertDialog())
        val items = (0 until menu.adapter.count).map { (menu.adapter.getItem(it) as MenuItem).title.toString() }
        assertEquals(listOf("Open", "Rename", "Share", "Delete"), items)
        menu.clickOnItem(items.indexOf(title))
        idle()
    }

    private fun settings(activity: MainActivity): PreferenceFragmentCompat {
        // Setting selectedItemId goes through the navigation listener as a tap would.
        // SettingsFragment hosts the preference screen as its only child fragment, which single()
        // checks.
        activity.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId = R.id.settingsFragment
        idle()
        val outer = activity.supportFragmentManager.fragments.filterIsInstance<SettingsFragment>().single()
        return outer.childFragmentManager.fragments.single() as PreferenceFragmentCompat
    }

    @Test
    fun filesTabListsPdfsNewestFirstAndSearchRanksEarlierMatches() {
        // The ages put my_invoice (10 min), notes (20) and invoice (30) in newest-first order.
        // upper.PDF is the newest file yet is left out of the expected list, so the extension
        // match is case-sensitive. photo.jpg is left out as well.
        pdf("invoice.pdf", age = 30, size = 2000)
        pdf("my_invoice.pdf", age = 10)
        pdf("notes.pdf", age = 20)
        pdf("upper.PDF", age = 0)
        File(dir, "photo.jpg").writeText("x")
        val activity = start()

        assertEquals(listOf("my_invoice.pdf", "notes.pdf", "invoice.pdf"), names(activity))
        // invoice.pdf, written with 2000 bytes, is the third row, and its description shows that
        // size as 2.0 kB after the fixed "PDF file" label and spacing.
        assertEquals("PDF file      2.0 kB", rows(activity)[2].findViewById<TextView>(R.id.file_desc)!!.text.toString())

        val search = activity.findViewById<SearchView>(R.id.search_view)!!
        // "INV" matches both invoice names regardless of case. invoice.pdf ranks above
        // my_invoice.pdf because its match starts at index 0 rather than 3, even though it is the
        // older file.
        search.setQuery("INV", false)
        assertEquals(listOf("invoice.pdf", "my_invoice.pdf"), names(activity))
        // Clearing the query brings back the full newest-first list.
        search.setQuery("", false)
        assertEquals(listOf("my_invoice.pdf", "notes.pdf", "invoice.pdf"), names(activity))
    }

    @Test
    fun filesTabWithoutFolderShowsNoFilesToast() {
        // getExternalFilesDir recreates a deleted folder, so a plain file takes its place.
        dir.let { it.deleteRecursively(); it.writeText("not a folder") }
        // With a plain file at the folder's path there is no directory to list, so the activity
        // shows the toast and the list stays empty.
        val activity = start()
        assertEquals("No files there!", ShadowToast.getTextOfLatestToast())
        assertTrue(names(activity).isEmpty())
    }

    @Test
    fun rowMenuOpensAndSharesThePdf() {
        val file = pdf("scan.pdf", age = 0)
        // Registers an activity that accepts ACTION_VIEW for application/pdf in the default
        // category, so the Open action has a viewer to go to.
        val viewer = ComponentName("com.example.viewer", "com.example.viewer.View")
        shadowOf(app.packageManager).addActivityIfNotPresent(viewer)
        shadowOf(app.packageManager).addIntentFilterForActivity(viewer,
            IntentFilter(Intent.ACTION_VIEW, "application/pdf").apply { addCategory(Intent.CATEGORY_DEFAULT) })
        val activity = start()

        // Open must pass a content URI under the app's own authority with a read grant, so the
        // viewer can read a file held in the app's storage without a raw file path.
        rowAction(activity, 0, "Open")
        val open = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals("application/pdf", open.type)
        assertEquals("content", open.data!!.scheme)
        assertEquals("com.pelmelio.imagetopdf", open.data!!.authority)
        assertTrue(open.data!!.path!!.endsWith("/scan.pdf"))
        assertTrue(open.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

        // Share wraps an ACTION_SEND in a chooser; assertSharesPdf then checks the inner intent
        // against the written file.
        rowAction(activity, 0, "Share")
        val chooser = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("application/pdf", send.type)
        assertSharesPdf(send, file)
    }

    @Test
    fun rowMenuRenamesWithMinimumLengthAndDeletesAfterAsking() {
        // scan.pdf is the newest file (age 0), so it stays at row 0 through every rename until it
        // is deleted.
        pdf("scan.pdf", age = 0)
        pdf("older.pdf", age = 5)
        val activity = start()

        // The dialog prefills the name without ".pdf", and confirming adds the extension back, as
        // the step from abc to abc.pdf shows.
        fun rename(to: String) {
            rowAction(activity, 0, "Rename")
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            val input = shadowOf(dialog).view as EditText
            assertEquals("scan", input.text.toString())
            input.setText(to)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        // Two characters are rejected before anything on disk changes, and three is the shortest
        // name that gets through.
        rename("ab")
        assertEquals("Name must be at least 3 characters long", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("scan.pdf", "older.pdf"), dir.list()!!.toSet())
        // "older" collides with older.pdf, so the existing-name check compares names with the
        // extension added.
        rename("older")
        assertEquals("A file with this name already exists", ShadowToast.getTextOfLatestToast())
        assertEquals(setOf("scan.pdf", "older.pdf"), dir.list()!!.toSet())

        rename("abc")
        assertEquals(setOf("abc.pdf", "older.pdf"), dir.list()!!.toSet())
        assertEquals(listOf("abc.pdf", "older.pdf"), names(activity))

        // Delete asks first; the file stays on disk until the positive button is pressed.
        rowAction(activity, 0, "Delete")
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Delete PDF", shadowOf(ask).title.toString())
        assertEquals(setOf("abc.pdf", "older.pdf"), dir.list()!!.toSet())
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        assertEquals(listOf("older.pdf"), dir.list()!!.toList())
        assertEquals(listOf("older.pdf"), names(activity))
    }

    @Test
    fun deleteAllAsksAndNeedsStoragePermission() {
        pdf("a.pdf", age = 0)
        pdf("b.pdf", age = 1)
        // The permission is withheld at launch so that the first delete-all attempt hits the
        // permission check.
        val activity = start(grant = false)
        val prefs = settings(activity)

        fun deleteAll() {
            prefs.findPreference<Preference>("empty_folder")!!.performClick()
            idle()
            // This confirmation is the AndroidX AlertDialog rather than the platform one, so it
            // comes from ShadowDialog and its message is read from its view.
            val ask = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
            assertEquals("Delete all PDFs?", ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
            ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        deleteAll()
        assertEquals("Please allow storage permission in settings", ShadowToast.getTextOfLatestToast())
        assertEquals(2, dir.list()!!.size)

        // Granting at runtime, without relaunching, is enough for the second attempt, so the
        // permission is checked on each confirmation.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        deleteAll()
        assertEquals("Files deleted!", ShadowToast.getTextOfLatestToast())
        assertEquals(0, dir.list()!!.size)
    }

    @Test
    fun settingsLinksBarSwitchAndAdsCategory() {
        // The enabled flag is seeded in the "calconbar" preferences before launch so that the
        // switch starts checked.
        app.getSharedPreferences("calconbar", 0).edit().putBoolean("isEnabled", true).commit()
        val prefs = settings(start())
        val started = shadowOf(app)

        // Privacy policy and terms of use both open WebViewActivity, passing the configured URL in
        // the "link" extra.
        prefs.findPreference<Preference>("privacy_policy")!!.performClick()
        var intent = started.nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        assertEquals(PelsaNexConfig.privacyPolicyLink, intent.getStringExtra("link"))

        prefs.findPreference<Preference>("terms_of_use")!!.performClick()
        intent = started.nextStartedActivity
        assertEquals(WebViewActivity::class.java.name, intent.component!!.className)
        assertEquals(PelsaNexConfig.termsOfUseLink, intent.getStringExtra("link"))

        prefs.findPreference<Preference>("more_apps")!!.performClick()
        intent = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertTrue(intent.dataString!!.startsWith("https://play.google.com/store/apps/developer?id="))

        val bar = prefs.findPreference<SwitchPreferenceCompat>("pelsanex_bar")!!
        assertTrue(bar.isChecked)
        // Clears the service starts and drains the stops recorded during launch, so the next stop
        // and start seen come from the switch toggles.
        started.clearStartedServices()
        while (started.nextStoppedService != null) Unit
        // Turning the switch off updates PelsaNexBar's stored state and stops PelsaNexBarService;
        // turning it on again starts the service.
        bar.performClick()
        assertFalse(bar.isChecked)
        assertFalse(PelsaNexBar.isEnabled(app))
        assertEquals(PelsaNexBarService::class.java.name, started.nextStoppedService.component!!.className)
        bar.performClick()
        assertTrue(PelsaNexBar.isEnabled(app))
        assertEquals(PelsaNexBarService::class.java.name, started.nextStartedService.component!!.className)

        // ConsentStandIn.required is false from setUp, so the ads category stays hidden.
        assertFalse(prefs.findPreference<Preference>("ads_category")!!.isVisible)
    }

    @Test
    fun personalizedAdsRowShowsWhenAConsentFormIsAvailableAndOpensIt() {
        // Set before launch so that the settings screen sees the requirement when it builds its
        // rows.
        ConsentStandIn.required = true
        val prefs = settings(start())
        assertTrue(prefs.findPreference<Preference>("ads_category")!!.isVisible)
        // formsShown is read as a baseline so that the check counts only the form opened by this
        // click.
        val shown = ConsentStandIn.formsShown
        prefs.findPreference<Preference>("personalized_ads")!!.performClick()
        idle()
        assertEquals(shown + 1, ConsentStandIn.formsShown)
    }

    @Test
    fun settingsItemShowsSettingsAndBackReturnsThenFinishes() {
        // The pager follows the bottom navigation: page 0 is files and page 1 is settings.
        val activity = start()
        val pager = activity.findViewById<ViewPager>(R.id.view_pager)!!
        settings(activity)
        assertEquals(1, pager.currentItem)
        // The first back press from settings returns to files without finishing; a second back
        // press from files finishes the activity.
        activity.onBackPressed()
        idle()
        assertEquals(0, pager.currentItem)
        assertEquals(R.id.filesFragment, activity.findViewById<BottomNavigationView>(R.id.navigation)!!.selectedItemId)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
