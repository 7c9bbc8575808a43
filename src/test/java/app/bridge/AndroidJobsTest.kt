/*
 * Robolectric tests of DispatchHolder's Android-side jobs: querying a content provider, reading
 * session settings from manifest meta-data, clearing a preferences file, building a ContentInfo,
 * wrapping insets controllers, routing window layout to one activity and delivering permission
 * results to launched fragments. Each test builds a holder around a real or Robolectric object and
 * checks what lands on that object.
 */
package app.bridge

import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Bundle
import android.view.ContentInfo
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentManager.LaunchedFragmentInfo
import layoutinfo.WindowLayoutState
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import timing.TimeSpan
import viewcompat.InsetsControllerImpl
import windowlayout.LayoutCallbackRegistry
import kotlin.time.Duration.Companion.minutes

/**
 * A stub provider whose query returns one row echoing the selection and its argument, so the test
 * can see what the caller passed.
 */
class FontProvider : ContentProvider() {
    override fun onCreate() = true

    /**
     * args!!.single() throws unless exactly one selection argument arrives, and the projection
     * names the row's only column.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        MatrixCursor(projection).apply { addRow(arrayOf("$selection ${args!!.single()}")) }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class AndroidJobsTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test
    fun fontProviderQueryUsesTheQueryColumn() {
        Robolectric.setupContentProvider(FontProvider::class.java, "fonts.test")
        val uri = Uri.parse("content://fonts.test/font")
        val holder = DispatchHolder(context, uri)
        // With "row" and "name=Roboto", the row reads "query = ? name=Roboto". That shows the
        // holder queries with the selection "query = ?" and passes the third argument as its
        // single selection argument.
        holder.queryProvider(uri, arrayOf("row"), arrayOf("name=Roboto"))!!.use { cursor: Cursor ->
            cursor.moveToFirst()
            assertEquals("query = ? name=Roboto", cursor.getString(0))
        }
        holder.close()
        // No provider is registered for this authority, so the query yields null instead of
        // throwing.
        val none = DispatchHolder(context, Uri.parse("content://missing.test/font"))
        assertNull(none.queryProvider(uri, arrayOf("row"), arrayOf("x")))
        none.close()
    }

    @Test
    fun sessionsSettingsComeFromMetaData() {
        val absent = DispatchHolder(context, 20)
        // The elvis chain is null only when all three settings are null, as with no meta-data.
        assertNull(absent.getSessionsEnabled() ?: absent.getSamplingRate() ?: absent.getRestartTimeout())
        val metaData = Bundle()
        metaData.putBoolean("firebase_sessions_enabled", false)
        metaData.putDouble("firebase_sessions_sampling_rate", 0.5)
        // Given in seconds: 1800 is expected back as TimeSpan(30.minutes).
        metaData.putInt("firebase_sessions_sessions_restart_timeout", 1800)
        // Robolectric's mutable package info lets meta-data be added after start-up; a fresh
        // holder is built afterwards.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName)
            .applicationInfo!!.metaData = metaData
        val settings = DispatchHolder(context, 20)
        assertEquals(false, settings.getSessionsEnabled())
        assertEquals(0.5, settings.getSamplingRate())
        assertEquals(TimeSpan(30.minutes), settings.getRestartTimeout())
    }

    @Test
    fun restoredMessagingStateIsClearedOnce() {
        val preferences = context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE)
        preferences.edit().putString("token", "t").commit()
        // The first holder built with kind 0 empties the preferences file.
        DispatchHolder(context, 0)
        assertTrue(preferences.all.isEmpty())
        preferences.edit().putString("token", "t").commit()
        // A second holder leaves the new token alone, so clearing on construction happens only
        // once; clearPreferences still clears on demand.
        val holder = DispatchHolder(context, 0)
        assertEquals("t", preferences.getString("token", null))
        holder.clearPreferences()
        assertTrue(preferences.all.isEmpty())
    }

    @Test
    fun contentInfoKeepsWhatWasSet() {
        val clip = ClipData.newPlainText("label", "text")
        // The holder starts a ContentInfo builder from the clip and source; the setters below fill
        // in the optional parts.
        val holder = DispatchHolder(clip, ContentInfo.SOURCE_CLIPBOARD)
        val extras = Bundle()
        val link = Uri.parse("https://example.test/")
        holder.setExtras(extras)
        holder.setLinkUri(link)
        holder.setFlags(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT)
        // buildContent wraps the ContentInfo in a PlatformAdapter, reached through impl.target.
        val info = holder.buildContent().impl.target as ContentInfo
        assertSame(clip, info.clip)
        assertEquals(ContentInfo.SOURCE_CLIPBOARD, info.source)
        // assertSame: the test expects the very Bundle that was passed in.
        assertSame(extras, info.extras)
        assertEquals(link, info.linkUri)
        assertEquals(ContentInfo.FLAG_CONVERT_TO_PLAIN_TEXT, info.flags)
    }

    @Test
    fun insetsControllerHoldsItsViewOrController() {
        val view = View(context)
        // Wrapping a View yields an InsetsControllerImpl holding that view.
        assertSame(view, (DispatchHolder(view).target as InsetsControllerImpl).view)
        // setup() drives the activity far enough to have a window whose insets controller is not
        // null.
        val controller = Robolectric.buildActivity(Activity::class.java).setup().get().window.insetsController!!
        assertSame(controller, (DispatchHolder(controller).target as InsetsControllerImpl).insetsController)
    }

    @Test
    fun windowLayoutReachesOnlyThatActivity() {
        val registry = LayoutCallbackRegistry()
        val received = ArrayList<Any>()
        // The activities are only built, never started; the registrations just need distinct
        // instances.
        val activities = List(2) { Robolectric.buildActivity(Activity::class.java).get() }
        for (activity in activities) {
            // Runnable::run runs each callback at once on this thread, so received is complete
            // when dispatchToActivity returns; each callback records its own activity.
            registry.listeners += LayoutCallbackRegistry.Registration(activity, Runnable::run) { received += activity }
        }
        val info = WindowLayoutState()
        // Dispatching to the second activity should reach only its registration and record info as
        // that registration's lastInfo.
        DispatchHolder(registry, 0).dispatchToActivity(activities[1], info)
        assertEquals(listOf(activities[1]), received)
        assertSame(info, registry.listeners[1].lastInfo)
        // The first registration received nothing, so its lastInfo stays null.
        assertNull(registry.listeners[0].lastInfo)
    }

    @Test
    fun permissionResultsReachTheOldestRequest() {
        val manager = FragmentManager()
        val calls = ArrayList<String>()
        // A fragment registered as "f" records each permission result it is handed.
        manager.fragmentStore.fragments += object : Fragment("f") {
            override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
                calls += "$requestCode ${permissions.toList()} ${grantResults.toList()}"
            }
        }
        val holder = DispatchHolder(manager, 0)
        // No launched fragment is on record yet, so this result reaches no one.
        holder.onPermissionsResult(linkedMapOf("a" to true))
        // Entries are taken oldest first: "f" with code 7, then an unknown name with code 8.
        manager.launchedFragments.add(LaunchedFragmentInfo("f", 7))
        manager.launchedFragments.add(LaunchedFragmentInfo("unknown", 8))
        // Taken by "f" as code 7. Map keys in insertion order become the permissions; true becomes
        // PERMISSION_GRANTED and false becomes PERMISSION_DENIED.
        holder.onPermissionsResult(linkedMapOf("a" to true, "b" to false))
        // Consumes the entry for "unknown", which matches no fragment, so nothing is recorded but
        // the queue still shrinks.
        holder.onPermissionsResult(linkedMapOf("a" to true))
        assertArrayEquals(arrayOf("7 [a, b] [${PackageManager.PERMISSION_GRANTED}, ${PackageManager.PERMISSION_DENIED}]"),
            calls.toTypedArray())
        // One entry was consumed per result, leaving none.
        assertTrue(manager.launchedFragments.isEmpty())
    }
}
