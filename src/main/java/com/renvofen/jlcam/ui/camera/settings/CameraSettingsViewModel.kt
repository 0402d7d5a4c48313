/*
 * Drives the camera settings screen. On creation it switches the camera to setup mode, loads the
 * camera's preference list into menuList and syncs its clock. Later it sends each edited
 * preference to the camera. preferenceChange marks the preference busy and picks a coroutine by
 * its subtype; that coroutine calls the matching WifiCamera setter, rolls the preference back with
 * restore on failure, and publishes a SettingResult. Each path clears the busy flag when its job
 * completes. Format and reset also show and hide a loading dialog through Event around the call.
 */
package com.renvofen.jlcam.ui.camera.settings

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.MutableLiveData
import com.renvofen.jlcam.camera.CameraMode
import com.renvofen.jlcam.camera.ResultX
import com.renvofen.jlcam.camera.WifiCamera
import com.renvofen.jlcam.camera.settings.Menu
import com.renvofen.jlcam.coroutine.LiveCoroutineScope
import com.renvofen.jlcam.ui.camera.settings.preferences.EditValuePreference
import com.renvofen.jlcam.ui.camera.settings.preferences.FormatPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.PeriodPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.Preference
import com.renvofen.jlcam.ui.camera.settings.preferences.ResetPreference
import com.renvofen.jlcam.ui.camera.settings.preferences.TimeLapsePreference
import com.renvofen.jlcam.ui.camera.settings.preferences.WifiPreference
import unnamed.MLog

class CameraSettingsViewModel(owner: LifecycleOwner, private val event: Event) :
LiveCoroutineScope(owner), MenuSettingDelegate.MenuSettingDelegateCallback {

    interface Event {
        fun onShowLoadingDialog(msg: String)
        fun onHideLoadingDialog()
    }

    /**
     * Holds Success with the list once loading finishes, or Fail with the throwable if any step of
     * refresh throws. A throw from syncTime after the list was set replaces that Success with
     * Fail.
     */
    val menuList: MutableLiveData<ResultX<List<Preference>>> = MutableLiveData()


    /**
     * Gets one value per change attempt, from the coroutine body on a normal run or from the
     * completion handler when the job ends with an exception.
     */
    val settingResult: MutableLiveData<SettingResult> = MutableLiveData()
    data class SettingResult(val success: Boolean, val preference: Preference)

    init {
        // Loading starts at construction, so the screen does not have to call refresh itself.
        refresh()
    }

    override fun onMenuSettingDelegateCallback(
        menu: Menu,
        property: Array<MenuSettingDelegate.Property>
    ) {
        // Only logs the properties and changes no state.
        MLog.d("onMenuSettingDelegateCallback：" + property.joinToString())
    }

    fun refresh() {
        launch {
            // Each call is suspended in turn, so the mode is set before the preferences are read,
            // and the clock is synced only after menuList is set.
            WifiCamera.setMode(CameraMode.SETUP)
            menuList.value = ResultX.Success(WifiCamera.getPreferences())
            WifiCamera.syncTime()
        }.invokeOnCompletion {
            // A non-null cause means the job failed or was cancelled, and both cases are reported
            // as Fail.
            if (it != null) {
                menuList.value = ResultX.Fail(it)
            }
        }
    }

    fun preferenceChange(preference: Preference) {
        // Marks the preference busy. Only the completion handler of the launched job clears this
        // flag.
        preference.setting = true
        // The first matching type wins. Any subtype not listed falls through to the generic key
        // and setValue call.
        when (preference) {
            is PeriodPreference -> targetRecordingTimeSet(preference)
            is TimeLapsePreference -> timeLapseSet(preference)
            is EditValuePreference -> valueSet(preference)
            is WifiPreference -> wifiSet(preference)
            is FormatPreference -> format(preference)
            is ResetPreference -> reset(preference)
            else -> setting(preference)
        }
    }

    private fun wifiSet(preference: WifiPreference) {
        launch {
            val suc =
                WifiCamera.wifiSet(preference.ssid, preference.password).success
            // Restores before publishing, so observers of a false result already see the
            // rolled-back value.
            checkNeedRestore(suc, preference)
            settingResult.value = SettingResult(suc, preference)
        }.invokeOnCompletion {
            // Runs after both success and failure, so the busy flag is always cleared once the job
            // ends.
            preference.setting = false
            if (it != null) {
                // An exception skips the body's own result, so this handler restores the
                // preference and publishes false itself.
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    private fun valueSet(preference: EditValuePreference) {
        launch {
            val suc = WifiCamera.valueSet(
                preference.toggle,
                preference.value,
                preference.key
            ).success
            checkNeedRestore(suc, preference)
            settingResult.value = SettingResult(suc, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    private fun targetRecordingTimeSet(preference: PeriodPreference) {
        launch {
            val suc = WifiCamera.targetRecordingTimeSet(
                preference.toggle,
                preference.timeStart.replace(":", ""),
                preference.timeStop.replace(":", "")
            ).success
            checkNeedRestore(suc, preference)
            settingResult.value = SettingResult(suc, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    private fun timeLapseSet(preference: TimeLapsePreference) {
        launch {
            val suc = WifiCamera.timeLapseSet(
                preference.position,
                preference.time.replace(":", "")
            ).success
            checkNeedRestore(suc, preference)
            settingResult.value = SettingResult(suc, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    private fun reset(preference: ResetPreference) {
        // The dialog is shown before the job starts. The completion handler hides it after
        // success, failure or cancellation alike.
        event.onShowLoadingDialog(preference.processingText)
        launch {
            val suc = WifiCamera.setting(
                preference.key, preference.setValue
            ).success
            checkNeedRestore(suc, preference)
            settingResult.value = SettingResult(suc, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
            event.onHideLoadingDialog()
        }
    }

    private fun format(preference: FormatPreference) {
        // Uses the same key and setValue call as reset and the generic path. It differs from the
        // generic path only in the loading dialog.
        event.onShowLoadingDialog(preference.processingText)
        launch {
            val suc = WifiCamera.setting(
                preference.key, preference.setValue
            ).success
            checkNeedRestore(suc, preference)
            settingResult.value = SettingResult(suc, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
            event.onHideLoadingDialog()
        }
    }

    /**
     * The fallback for every preference type without a dedicated setter.
     */
    private fun setting(preference: Preference) {
        launch {
            val suc = WifiCamera.setting(
                preference.key, preference.setValue
            ).success
            checkNeedRestore(suc, preference)
            settingResult.value = SettingResult(suc, preference)
        }.invokeOnCompletion {
            preference.setting = false
            if (it != null) {
                checkNeedRestore(false, preference)
                settingResult.value = SettingResult(false, preference)
            }
        }
    }

    /**
     * Only a false result rolls the preference back; on success it keeps its new value.
     */
    private fun checkNeedRestore(suc: Boolean, preference: Preference) {
        if (!suc) {
            preference.restore()
        }
    }
}
