package com.renvofen.jlcam.ui.camera.settings

import android.app.ProgressDialog
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.ResultX
import com.renvofen.jlcam.ex.logD
import com.renvofen.jlcam.ui.BaseAppCompatActivity
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.widget.NiceLinearLayoutManager

/**
 * Lists the camera's preferences; each one opens its own dialog and reports the change here,
 * which hands it to the view model.
 */
class CameraSettingsActivity : BaseAppCompatActivity(), CameraSettingsViewModel.Event,
    Preference.PreferenceChangeEvent {

    /**
     * Its init switches the camera to Setup, loads the menu and syncs the clock.
     */
    private val viewModel: CameraSettingsViewModel by lazy(LazyThreadSafetyMode.NONE) {
        // Not a thread-safe lazy, so it must be touched only on the main thread; its first use is
        // the observe call in onCreate.
        CameraSettingsViewModel(this, this)
    }

    private val adapter: SettingsAdapter by lazy(LazyThreadSafetyMode.NONE) {
        SettingsAdapter(this)
    }

    /**
     * Shown while format or reset runs; not cancelable, the view model closes it.
     */
    private val loadingDialog: ProgressDialog by lazy(LazyThreadSafetyMode.NONE) {
        // Created on the first show only, then reused; each show replaces its message.
        ProgressDialog(this).apply {
            setCancelable(false)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_camera_settings)

        findViewById<Toolbar>(R.id.settingsToolbar).setNavigationOnClickListener { finish() }
        findViewById<RecyclerView>(R.id.settingsRecyclerView).apply {
            layoutManager = NiceLinearLayoutManager(this@CameraSettingsActivity)
            adapter = this@CameraSettingsActivity.adapter
        }

        viewModel.menuList.observe(this, Observer {
            // The spinner hides on success and failure alike, so a failed load leaves an empty
            // list with only the toast.
            findViewById<View>(R.id.settingsLoadingView).visibility = View.GONE
            when (it) {
                is ResultX.Success -> adapter.submitList(it.data)
                is ResultX.Fail -> {
                    logD("CameraSettingsActivity load failed: ${it.error}")
                    Toast.makeText(this, R.string.camera_settings_load_failed, Toast.LENGTH_LONG).show()
                }
            }
        })
        viewModel.settingResult.observe(this, Observer {
            // Redraws every row even when the change failed, so rows show whatever the preferences
            // hold after the attempt.
            adapter.notifyDataSetChanged()
            if (!it.success) {
                Toast.makeText(this, R.string.camera_setting_failed, Toast.LENGTH_LONG).show()
            }
        })
    }

    /**
     * A restore only redraws the rows; any other change goes to the camera.
     */
    override fun onPreferenceChange(preference: Preference, restore: Boolean) {
        logD("CameraSettingsActivity change: ${preference.key} restore=$restore")
        if (restore) {
            adapter.notifyDataSetChanged()
        } else {
            viewModel.preferenceChange(preference)
        }
    }

    override fun onShowLoadingDialog(msg: String) {
        loadingDialog.setMessage(msg)
        loadingDialog.show()
    }

    override fun onHideLoadingDialog() {
        // Guarded so a hide with no show before it, or a second hide, does nothing.
        if (loadingDialog.isShowing) loadingDialog.dismiss()
    }
}
