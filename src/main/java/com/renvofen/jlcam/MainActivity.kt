package com.renvofen.jlcam

import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.lifecycle.ViewModelProviders
import androidx.viewpager.widget.ViewPager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.renvofen.jlcam.camera.WIFI_EVENT_CONNECTION
import com.renvofen.jlcam.camera.WIFI_EVENT_LOST
import com.renvofen.jlcam.ui.BaseAppCompatActivity
import com.renvofen.jlcam.ui.home.ConnectionFragment
import com.renvofen.jlcam.ui.home.PhotosFragment
import com.renvofen.jlcam.ui.home.SettingsFragment
import com.renvofen.jlcam.ui.home.album.AlbumViewModel
import com.renvofen.jlcam.ui.widget.XViewPager
import kotlin.LazyThreadSafetyMode

/**
 * Home screen: the Connection, Photos and Settings pages, switched by swiping or by the bottom
 * navigation. While album items are checkable the pages stay where they are.
 */
class MainActivity : BaseAppCompatActivity(), PhotosFragment.AlbumEventDelegate {

    /**
     * Lazy so findViewById runs only after setContentView in onCreate; NONE since views are
     * touched only on the main thread.
     */
    private val viewPagerView by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<XViewPager>(R.id.homeViewPagerView)
    }
    private val navigationView by lazy(LazyThreadSafetyMode.NONE) {
        findViewById<BottomNavigationView>(R.id.homeNavigationView)
    }

    /**
     * Scoped to this activity, so it is the same AlbumViewModel that PhotosFragment and the album
     * pages use.
     */
    private val albumViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ViewModelProviders.of(this).get(AlbumViewModel::class.java)
    }

    /**
     * While true, taps on the bottom navigation are refused and swiping is off; only
     * onItemCheckableChange sets it.
     */
    private var itemCheckable = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // Every page stays created, so ConnectionFragment can take results and Wi-Fi events while
        // another page shows.
        viewPagerView.offscreenPageLimit = 2
        viewPagerView.adapter = HomePagerAdapter(supportFragmentManager)
        viewPagerView.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                // Menu item index equals page position because pageIds lists the menu ids in page
                // order, so the bar follows swipes.
                navigationView.menu.getItem(position).isChecked = true
            }
        })
        navigationView.setOnNavigationItemSelectedListener {
            // Returning false keeps the current item checked while album items are checkable.
            if (itemCheckable) return@setOnNavigationItemSelectedListener false
            // The page is the menu id's index in pageIds, e.g. menu_home_photos gives 1.
            viewPagerView.currentItem = HomePagerAdapter.pageIds.indexOf(it.itemId)
            true
        }

        albumViewModel.wifiObserver(this) { event, visible ->
            // onWifiLost/onWifiConnection need the page's view.
            val fragment = connectionFragment() ?: return@wifiObserver
            if (fragment.view == null) return@wifiObserver
            when (event) {
                WIFI_EVENT_LOST -> fragment.onWifiLost(visible)
                WIFI_EVENT_CONNECTION -> fragment.onWifiConnection(visible)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Each return to the home screen (start, Wi-Fi settings, the camera screens) re-reads the
        // camera's features for the print button.
        albumViewModel.check(this)
    }

    /**
     * ConnectionFragment, SelectDialog and the Bluetooth callbacks start these on the activity, so
     * their results arrive here and are handed to ConnectionFragment.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            ConnectionFragment.REQUEST_ENABLE_BT,
            ConnectionFragment.REQUEST_SET_WIFI,
            ConnectionFragment.REQUEST_TWO_SET_WIFI ->
                connectionFragment()?.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * PhotosFragment reports when its items become checkable, so paging stops and resumes with it.
     */
    override fun onItemCheckableChange(enable: Boolean) {
        itemCheckable = enable
        viewPagerView.scrollEnable = !enable
    }

    /**
     * The adapter creates the fragment itself and keeps no reference, so it is looked up in the
     * manager; null until the pager has created it.
     */
    private fun connectionFragment(): ConnectionFragment? =
        supportFragmentManager.fragments.filterIsInstance<ConnectionFragment>().firstOrNull()

    class HomePagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        companion object {
            /**
             * Menu ids of the bottom navigation, in page order.
             */
            val pageIds = listOf(R.id.menu_home_connection, R.id.menu_home_photos, R.id.menu_home_settings)
        }

        // Called only when the manager holds no fragment for the position yet; positions follow
        // pageIds order.
        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> ConnectionFragment()
                1 -> PhotosFragment()
                else -> SettingsFragment()
            }
        }

        override fun getCount(): Int {
            return pageIds.size
        }
    }
}
