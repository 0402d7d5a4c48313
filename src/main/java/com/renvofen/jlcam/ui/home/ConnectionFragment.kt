/*
 * Runs the camera connection screen: one button either opens the camera preview when the phone is
 * on the camera's Wi-Fi, or offers a Bluetooth search. onViewInit and the Wi-Fi callbacks run
 * checkWifiState, which stores the result as the selected flag of the iv_wifi_state icon, and
 * jumpToPageById later reads that flag to choose its branch. The Bluetooth branch checks the
 * adapter, whether Bluetooth is on and whether location services are on, then shows a
 * BluetoothListDialog. When the scan ends, a delayed ConnectBluetoothRunnable is scheduled for
 * currentBleDevice or currentAddress. onActivityResult picks the flow up again after the
 * Bluetooth-enable request or a return from Wi-Fi settings.
 */
package com.renvofen.jlcam.ui.home

import android.app.ProgressDialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.clj.fastble.BleManager
import com.clj.fastble.data.BleDevice
import com.clj.fastble.utils.HexUtil
import com.google.android.material.snackbar.Snackbar
import com.renvofen.jlcam.R
import com.renvofen.jlcam.camera.CameraMode
import com.renvofen.jlcam.ex.logD
import com.renvofen.jlcam.ui.BaseFragment
import com.renvofen.jlcam.ui.camera.ConnectionViewModel
import com.renvofen.jlcam.ui.camera.copy.CameraPreviewActivity
import com.renvofen.jlcam.ui.widget.BluetoothListDialog
import com.renvofen.jlcam.ui.widget.SelectDialog

import kotlin.LazyThreadSafetyMode

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

class ConnectionFragment : BaseFragment() {
    companion object {
        /**
         * These request codes are matched in onActivityResult, and each one selects a separate
         * resume branch there.
         */
        const val REQUEST_ENABLE_BT = 1234 // 结果返回码--开启蓝牙
        const val REQUEST_SET_WIFI = 4343 // 结果返回码--开启蓝牙后启动系统浏览Wi-Fi
        const val REQUEST_TWO_SET_WIFI = 4321 // 结果返回码--直接跳转WiFi列表
        /**
         * The service and write UUIDs are public constants, so other classes can refer to them,
         * but nothing in this class reads them.
         */
        const val BLUETOOTH_SERVICE_UUID =
            "0000fff0-0000-1000-8000-00805f9b34fb" // 蓝牙配置服务的 UUID
        const val BLUETOOTH_WRITE_UUID =
            "0000fff2-0000-1000-8000-00805f9b34fb" // 蓝牙写入特征的 UUID
    }

    /**
     * ConnectionViewModel is built directly with this fragment on first access, so each fragment
     * instance has its own; NONE means no locking, so that first access must come from a single
     * thread.
     */
    private val viewModel: ConnectionViewModel by lazy(LazyThreadSafetyMode.NONE) {
        ConnectionViewModel(this)
    }
    private var listDialog: BluetoothListDialog? = null
    private var mBluetoothAdapter: BluetoothAdapter? = null //系统蓝牙适配器

    /**
     * The scan-finish callback tries this device first and falls back to currentAddress;
     * cancelling the list dialog sets it back to null.
     */
    var currentBleDevice: BleDevice? = null // 当前蓝牙连接设备
    /**
     * An empty string means no address, and in that case the scan-finish callback starts no
     * connection.
     */
    var currentAddress = "" // 当前蓝牙连接设备地址
    var sendDialog: ProgressDialog? = null
    /**
     * It is set to false when a search starts and to true when the list dialog reports that its
     * scan has ended.
     */
    var hasSearchFinished = false // 蓝牙搜索是否结束
    var reConnectCount = 0 // 重连次数

    /**
     * mainScope is tied to this job, so cancelling the job in onDestroy cancels every coroutine
     * launched in mainScope; the Main dispatcher runs their bodies on the UI thread.
     */
    private val job = Job()
    val mainScope = CoroutineScope(Dispatchers.Main + job)

    override fun layout() = R.layout.frg_connect

    override fun onDestroy() {
        super.onDestroy()
        job.cancel()
    }


    override fun onViewInit() {
        super.onViewInit()
        // 跳转
        requireView().findViewById<TextView>(R.id.connectButton).setOnClickListener {
            jumpToPageById()
        }
        println("123->  onViewInit  checkWifiState")
        // Checking once at start-up makes the icon, and therefore the first tap's branch, match
        // the current Wi-Fi state.
        checkWifiState()
    }

    /**
     * wifi断开状态
     */
    fun onWifiLost(visible: Boolean) {
        // requireView throws if the fragment has no view, and the nullable lookup also covers a
        // layout without the icon.
        if (requireView().findViewById<ImageView?>(R.id.iv_wifi_state) != null) {
            println("123->  onWifiLost  wifi_connect false")
            requireView().findViewById<ImageView>(R.id.iv_wifi_state).isSelected = false
        }
    }

    /**
     * wifi连接上
     */
    fun onWifiConnection(visible: Boolean) {
        if (requireView().findViewById<ImageView?>(R.id.iv_wifi_state) != null) {
            println("123->  onWifiConnection  wifi_connect true")
            // This does not set the icon directly; it reruns checkWifiState, which marks the icon
            // only after the view model confirms the connection.
            checkWifiState()
        }
    }

    /**
     * 判断wifi连接状态
     */
    private fun checkWifiState() {
        // There are two stages: if isCameraAP fails, the icon is cleared and viewModel.check is
        // skipped; otherwise the callback's boolean decides the icon state.
        if (!viewModel.isCameraAP(requireContext())) {
            if (requireView().findViewById<ImageView?>(R.id.iv_wifi_state) != null) {
                println("123->  isCameraAP  wifi_connect false")
                requireView().findViewById<ImageView>(R.id.iv_wifi_state).isSelected = false
            }
            return
        }
        viewModel.check {
            Log.d("112121->", "是否连上摄像头WiFi$it")
            if (it) {
                if (requireView().findViewById<ImageView?>(R.id.iv_wifi_state) != null) {
                    println("123->  check  wifi_connect true")
                    requireView().findViewById<ImageView>(R.id.iv_wifi_state).isSelected = true
                }
            } else {
                if (requireView().findViewById<ImageView?>(R.id.iv_wifi_state) != null) {
                    println("123->  check  wifi_connect false")
                    requireView().findViewById<ImageView>(R.id.iv_wifi_state).isSelected = false
                }
            }
        }
    }

    private fun jumpToPageById() {
        // There are three outcomes: not on the camera AP, so the Bluetooth dialog opens; on the AP
        // but the icon is not selected, so the dialog opens and the state is rechecked; selected,
        // so connectCamera runs.
        if (!viewModel.isCameraAP(requireContext())) {
            val dialog = SelectDialog()
            dialog.setOnClickOpenBlueTooth(object : SelectDialog.OnOpenBlueToothClick {
                override fun onClickOpenBluetooth() {
                    searchBluetooth()
                }
            })
            dialog.showDialog(fragmentManager)
            return
        }
        val isConnected = requireView().findViewById<ImageView>(R.id.iv_wifi_state).isSelected
        if (!isConnected) {
            val dialog = SelectDialog()
            dialog.setOnClickOpenBlueTooth(object : SelectDialog.OnOpenBlueToothClick {
                override fun onClickOpenBluetooth() {
                    searchBluetooth()
                }
            })
            dialog.showDialog(fragmentManager)
            // The rerun refreshes the icon, so a later tap can take the connectCamera branch once
            // the check succeeds.
            checkWifiState()
        } else {
            connectCamera()
        }
    }

    /**
     * 开始搜索蓝牙
     */
    private fun searchBluetooth() {
        // The flag is reset first, so it stays false until this search's scan-finish callback
        // fires.
        hasSearchFinished = false
        //判断设备是否支持蓝牙功能
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
        if (mBluetoothAdapter == null) {
            // 设备有误
            val snackbar =
                Snackbar.make(requireView().findViewById(R.id.connectButton), R.string.not_support_Bluetooth, Snackbar.LENGTH_LONG)
            snackbar.view.setBackgroundColor(Color.RED)
            snackbar.setActionTextColor(Color.WHITE)
            snackbar.show()
            return
        }
        // The adapter is known to be non-null here; a disabled adapter starts the system enable
        // request instead of a scan.
        if (mBluetoothAdapter?.isEnabled == false) {
            val enableBtIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
            requireActivity().startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT)
        } else {
            // 检查定位服务是否开启
            if (!isLocationEnable()) {
                // No list is shown on this path, so the user has to tap again after turning on
                // location.
                Toast.makeText(requireContext(), R.string.text_open_location_service, Toast.LENGTH_SHORT).show()
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                requireActivity().startActivity(intent)
                return
            }
            //蓝牙开启，再搜索
            listDialog = BluetoothListDialog()
            listDialog?.showDialog(fragmentManager)
            listDialog?.setOnOpenWifiListener(SearchBluetoothOpenWifiListener(this))
            // A set device takes priority over an address; with neither set, the end of the scan
            // does nothing.
            listDialog?.setScanFinishCallBack {
                Log.d("112121->", "蓝牙搜索结束")
                hasSearchFinished = true
                if (currentBleDevice != null) connectBluetoothByDevice(currentBleDevice!!)
                else if (currentAddress.isNotEmpty()) connectBluetooth(currentAddress)
            }
            listDialog?.setOnCancelListener(object : BluetoothListDialog.OnCancelListener {
                // The scan is stopped and both targets are cleared, so a later scan-finish
                // callback cannot start a connection.
                override fun onCancel() {
                    Log.d("112121->", "关闭蓝牙搜索")
                    BleManager.getInstance().cancelScan()
                    currentBleDevice = null
                    currentAddress = ""
                }
            })
        }
    }


    /**
     * 开启蓝牙回调
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        //蓝牙的回调
        if (requestCode == REQUEST_ENABLE_BT) {
            // 检查定位服务是否开启
            if (!isLocationEnable()) {
                Toast.makeText(requireContext(), R.string.text_open_location_service, Toast.LENGTH_SHORT).show()
                val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                requireActivity().startActivity(intent)
                return
            }
            //蓝牙开启，再搜索
            listDialog = BluetoothListDialog()
            listDialog?.setOnOpenWifiListener(ActivityResultOpenWifiListener(this))
            listDialog?.setScanFinishCallBack {
                Log.d("112121->", "蓝牙搜索结束")
                hasSearchFinished = true
                if (currentBleDevice != null) connectBluetoothByDevice(currentBleDevice!!)
                else if (currentAddress.isNotEmpty()) connectBluetooth(currentAddress)
            }
            listDialog?.setOnCancelListener(object : BluetoothListDialog.OnCancelListener {
                override fun onCancel() {
                    Log.d("112121->", "关闭蓝牙搜索")
                    BleManager.getInstance().cancelScan()
                    currentBleDevice = null
                    currentAddress = ""
                }
            })
            listDialog?.showDialog(fragmentManager)
        }
        // 设置WiFi
        if (requestCode == REQUEST_SET_WIFI) {
            logD("  开启蓝牙后连接WiFi返回")
            // Both Wi-Fi return codes take the same step: connectCamera runs only when
            // isCameraAP(requireContext(), false) is true.
            if (viewModel.isCameraAP(requireContext(), false)) connectCamera()
        }
        // 直接连接WiFi
        if (requestCode == REQUEST_TWO_SET_WIFI) {
            logD("  直接设置WiFi返回")
            if (viewModel.isCameraAP(requireContext(), false)) connectCamera()
        }
    }


    /**
     * 配置完成连接摄像头
     */
    private fun connectCamera() {
        val dialog = ProgressDialog(requireContext())
        // Back and outside taps cannot close the dialog; the Cancel button only dismisses it and
        // does not stop viewModel.connection, so a later success can still open the preview.
        dialog.setCancelable(false)
        dialog.setMessage(getString(R.string.connecting))
        dialog.setButton(
            ProgressDialog.BUTTON_NEGATIVE,
            getString(android.R.string.cancel),
            DialogInterface.OnClickListener { dialogInterface, _ -> dialogInterface.dismiss() })
        dialog.show()
        // On success the icon is selected, the dialog closes and CameraPreviewActivity starts; on
        // failure a toast appears and the icon is cleared.
        viewModel.connection(CameraMode.VIDEO) {
            if (it) {
                if (requireView().findViewById<ImageView?>(R.id.iv_wifi_state) != null) requireView().findViewById<ImageView>(R.id.iv_wifi_state).isSelected = true
                // 跳转页面
                dialog.dismiss()
                startActivity(Intent(requireContext(), CameraPreviewActivity::class.java))
            } else {
                dialog.dismiss()
                Toast.makeText(requireContext(), R.string.connect_failed, Toast.LENGTH_SHORT).show()
                if (requireView().findViewById<ImageView?>(R.id.iv_wifi_state) != null) requireView().findViewById<ImageView>(R.id.iv_wifi_state).isSelected = false
            }
        }
    }

    /**
     * The handler uses the main looper, so the posted Bluetooth runnables run on the UI thread.
     */
    private val mHandler = Handler(Looper.getMainLooper())


    /**
     *  连接蓝牙
     */
    private fun connectBluetooth(address: String) {
        logD(" 开始蓝牙连接$address")
        // The runnable receives the address together with this data string; for example, if the
        // scan ends at time t, the attempt starts at t plus 3000 ms.
        val data = "0A"
        mHandler.postDelayed(ConnectBluetoothRunnable(this, address, data), 3000)// 延时3秒操作
    }

    /**
     *  连接蓝牙
     */
    fun connectBluetoothByDevice(bleDevice: BleDevice) {
        logD(" 开始蓝牙连接" + bleDevice.name + "  " + bleDevice.mac)
        val data = "0A"
        // This matches connectBluetooth except that the runnable receives the BleDevice object
        // instead of a MAC string.
        mHandler.postDelayed(ConnectBluetoothRunnable(this, bleDevice, data), 3000)// 延时3秒操作
    }


    /**
     * 检查定位服务（GPS或网络定位）是否开启
     */
    private fun isLocationEnable(): Boolean {
        val manager = context?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val gps = manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val wifi = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        // Either provider is enough: with GPS off and network location on, the result is true.
        return gps || wifi
    }
}
