/*
 * Shows a centred dialog that scans for Bluetooth LE devices whose names contain "tracker" or
 * "trail_", lists them, and passes the tapped device to the host. show() adds the fragment and
 * calls searchBluetooth right away. That coroutine waits, stops any running scan and connection,
 * then starts an untimed FastBle scan whose callbacks fill the adapter and toggle the loading bar.
 * A main-thread handler restarts the search after 3 s if nothing was seen. isShow follows
 * showDialog, hideDialog, onResume and onPause, and every dismiss also cancels the scan and
 * disconnects all devices.
 */
package com.renvofen.jlcam.ui.widget

import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.clj.fastble.BleManager
import com.clj.fastble.callback.BleScanCallback
import com.clj.fastble.data.BleDevice
import com.clj.fastble.data.BleScanState
import com.clj.fastble.scan.BleScanRuleConfig
import com.renvofen.jlcam.R
import com.renvofen.jlcam.adapter.BluetoothAdapter
import com.renvofen.jlcam.adapter.BluetoothBean
import com.renvofen.jlcam.ex.logD

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class BluetoothListDialog :DialogFragment(){

    /**
     * Set in onAttach and used to inflate the layout and read display metrics; onCreateDialog
     * dereferences it with !!, so it relies on onAttach having run first.
     */
    private var mContext : Activity? = null
    /**
     * This field and the two below are filled in onCreateDialog; only width and height feed the
     * window size.
     */
    private var mScreenDensity = 0f
    private var mScreenHeight = 0
    private var mScreenWidth = 0

    private lateinit var contentView: View

    private lateinit var recycleBluetooth :RecyclerView
    private lateinit var tvCancel : TextView
    private lateinit var pbLoading :ProgressBar

    /**
     * Backing list handed to the adapter, which appends to it; nothing in this class clears it, so
     * a reused instance keeps entries from earlier scans.
     */
    private val bluetoothList = mutableListOf<BluetoothBean>()
    /**
     * Guards show and dismiss against running twice: set true by showDialog and onResume, false by
     * hideDialog and onPause.
     */
    private var isShow = false
    private var mReceiver: BroadcastReceiver? = null
    private lateinit var adapter: BluetoothAdapter

    /**
     * lateinit, and a tap on a list item reads it, so setOnOpenWifiListener must be called before
     * any item can be tapped or the access throws.
     */
    private lateinit var onOpenWifiListener:OnOpenWifiListener
    fun setOnOpenWifiListener(listener: OnOpenWifiListener){
        onOpenWifiListener = listener
    }

    interface OnOpenWifiListener{

        fun onOpenWifi(name :String?, address :String, bleDevice: BleDevice?)
    }

    private var onCancelListener :OnCancelListener? = null
    /**
     * Invoked from onScanFinished; being lateinit, it must be set before a scan can finish.
     */
    private lateinit var callback :()->Unit
    fun setScanFinishCallBack(block: ()->Unit){
        callback = block
    }
    fun setOnCancelListener(cancelListener :OnCancelListener){
        Log.d("112121->", "setOnCancelListener方法")
        onCancelListener  = cancelListener
    }
    interface OnCancelListener{
        fun onCancel()
    }


    /**
     * 开启一个协程
     */
    private val job = Job()
    /**
     * Main dispatcher, so the search loop and its UI updates run on the main thread while delay
     * suspends instead of blocking.
     */
    private val mainScope = CoroutineScope(Dispatchers.Main + job)


    override fun onDestroy() {
        super.onDestroy()
        // Cancelling the job's children stops the pending scan loop once the fragment is
        // destroyed and keeps the scope for a later showDialog; the untimed scan and its pending
        // restart stop with it, also when the host goes without a dismiss.
        job.cancelChildren()
        handler.removeCallbacksAndMessages(null)
        BleManager.getInstance().cancelScan()
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        mContext = context as Activity
    }


    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = context as Activity
    }

    /**
     * 初始化dialog界面
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        // Inflated before initListener because that method looks up its views inside contentView.
        contentView = View.inflate(mContext, R.layout.dialog_bluetooth_list,null)

        initListener()

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)

        // 点 Dialog 外部消失.
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(true)
        val displayMetrics = DisplayMetrics()
        mContext!!.windowManager.defaultDisplay.getMetrics(displayMetrics)
        mScreenDensity = displayMetrics.density
        mScreenHeight= displayMetrics.heightPixels
        mScreenWidth = displayMetrics.widthPixels
        isCancelable = false
        val window = dialog.window
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.colorTrans)))
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val params = window.attributes
            params.gravity = Gravity.CENTER
            // Window is 4/5 of screen width and half its height; a 1080x2340 screen gives 864x1170
            // pixels.
            params.width = mScreenWidth * 4 / 5
            params.height = mScreenHeight * 1 / 2
            window.attributes = params
        }
        return dialog
    }


    /***
     * 在onCreateDialog方法中
     * 获取Dialog界面中的各组件实例
     * 注册各组件监听器
     */
    private fun initListener() {
        recycleBluetooth = contentView.findViewById(R.id.recycler_bluetooth)
        tvCancel = contentView.findViewById(R.id.bt_cancel)
        pbLoading = contentView.findViewById(R.id.pb_loading)

        adapter = BluetoothAdapter(bluetoothList)

        recycleBluetooth.layoutManager = LinearLayoutManager(context )
        recycleBluetooth.adapter = adapter
        // Reads name, address and BleDevice from the adapter's list at the tapped position and
        // hands them to the listener before the dialog closes.
        adapter.setOnItemClick(object  : BluetoothAdapter.OnItemClickListener{
            override fun onItemClick(view: View, position: Int) {
                onOpenWifiListener.onOpenWifi(adapter.list[position].name,
                                              adapter.list[position].address,
                                              adapter.list[position].bleDevice)
                hideDialog()
            }
        })
        // The cancel listener is optional and is notified first; hideDialog then dismisses, which
        // also stops the scan.
        tvCancel.setOnClickListener(object  : View.OnClickListener{
            override fun onClick(v: View?) {
                if (onCancelListener != null){
                    onCancelListener?.onCancel()
                }
                hideDialog()
            }
        })
    }

    private fun registerBroadcastReceiver() {
        mReceiver = object : BroadcastReceiver() {

            override fun onReceive(context: Context?, intent: Intent) {
                val action = intent.action
                if (BluetoothDevice.ACTION_FOUND == action) {
                    val device = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)

                        if (device != null) {
                            //把搜索到的设备存入集合中
                            Log.d("112121->", "${device.name}\n${device.address}")
                            if (device.name != null) {
                                if (device.name.contains("tracker", true) ||
                                        device.name.contains("trail_", true)){
                                    pbLoading.visibility = View.GONE

                                    adapter.add(BluetoothBean(device.name, device.address, null))
                                }
                            }
                        }


                }
            }
        }
        //设置广播
        val intent = IntentFilter(BluetoothDevice.ACTION_FOUND)
        activity?.registerReceiver(mReceiver, intent)
    }

    /**
     * isShow is set only after show returns, so an exception from show is logged, swallowed and
     * leaves the flag false for a later attempt.
     */
    fun showDialog(fragmentManager:FragmentManager) {
        try {
            if (!isShow) {
                show(fragmentManager, "TAG")
                isShow = true
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.d("123->", "showDialog Exception ${e.toString()}")
        }
    }


    /**
     * 隐藏弹窗
     */
    fun hideDialog() {
        if (isShow) {
            dismiss()
            isShow = false
        }
    }

    /**
     * Beyond closing, cancels the FastBle scan and disconnects every connected device, so leaving
     * the dialog by any path ends all BLE activity started here.
     */
    override fun dismiss() {
        super.dismiss()
        BleManager.getInstance().cancelScan()
        val connectedDevices = BleManager.getInstance().getAllConnectedDevice()
        if (connectedDevices.isNotEmpty()) {
            BleManager.getInstance().disconnectAllDevice()
        }
    }

    /**
     * Marks the dialog visible again when the fragment resumes, so hideDialog will dismiss it.
     */
    override fun onResume() {
        super.onResume()
        isShow = true
    }

    /**
     * While paused the flag is false, so hideDialog skips dismiss until the fragment resumes.
     */
    override fun onPause() {
        super.onPause()
        isShow = false

        if (mReceiver != null) {
            requireActivity().unregisterReceiver(mReceiver)
        }
    }

    /**
     * show dialog
     */
    override fun show(manager: FragmentManager, tag: String?) {
        // commitAllowingStateLoss lets the fragment be added even after the host saved its state;
        // the scan starts at once, but its callbacks that touch pbLoading come only after the 1 s
        // delay in searchBluetooth.
        val ft = manager.beginTransaction()
        ft.add(this, tag)
        ft.commitAllowingStateLoss()
        searchBluetooth()
    }

    /**
     * Holds the 3 s restart check; onScanFinished and onDestroy clear every message on it.
     */
    val handler  = Handler(Looper.getMainLooper())
    /**
     * 搜索设备
     */
    fun searchBluetooth(){
        Log.d("123->", "BluetoothListDialog searchBluetooth")
        logD("searchBluetooth--->")
        // Runs in mainScope, so the loop stops when onDestroy cancels the job's children.
        mainScope.launch {
            delay(1000)

            // Local to this launch: every restart has its own flag, which starts false, and the
            // callbacks of this scan capture it.
            var hasScanResult = false
            // Repeats until the scanner is idle and nothing is connected: each busy pass cancels
            // the scan and/or disconnects, then waits 500 ms and checks again; an idle pass starts
            // one scan and leaves the loop.
            while (true) {
                if (BleManager.getInstance().scanSate != BleScanState.STATE_IDLE ||
                        BleManager.getInstance().allConnectedDevice.isNotEmpty()) {
                    Log.d("123->", "BluetoothListDialog 还未停止扫描")
                    if (BleManager.getInstance().scanSate == BleScanState.STATE_SCANNING) {
                        BleManager.getInstance().cancelScan()
                    }
                    if (BleManager.getInstance().allConnectedDevice.isNotEmpty()) {
                        BleManager.getInstance().disconnectAllDevice()
                    }
                    delay(500)
                } else {
                    //配置搜索条件
                    val scanRuleConfig = BleScanRuleConfig.Builder()
                        .setAutoConnect(false)     // 连接蓝牙后是否自动连接
                        .setScanTimeOut(0)  // 设置扫描超时时间，单位毫秒
                        .build()

                    // The rule is global to BleManager and is reapplied before every scan; a
                    // timeout of 0 leaves the scan running until cancelled.
                    BleManager.getInstance().initScanRule(scanRuleConfig)
                    //开始搜索
                    BleManager.getInstance().scan(object : BleScanCallback() {
                        override fun onScanStarted(success: Boolean) {
                            pbLoading.visibility = View.VISIBLE
                            logD("searchBluetooth  start")
                            Log.d("123->", "BluetoothListDialog onScanStarted success=$success")

                            // If no device at all was reported within 3 s, searchBluetooth runs
                            // again; its loop finds this scan still running, cancels it and starts
                            // a new one, giving roughly one retry every 4.5 s (1 s + 0.5 s + 3 s)
                            // until something is seen.
                            handler.postDelayed({
                                if (!hasScanResult) {
                                    searchBluetooth()
                                }
                            }, 3000)
                        }

                        override fun onScanning(bleDevice: BleDevice?) {
                            Log.d("123->", "${bleDevice?.name}\n${bleDevice?.mac}")
                            // Any reported device, even one the name filter drops, marks a result
                            // and so stops further restarts.
                            hasScanResult = true
                            // Names are matched case-insensitively by substring: "MyTRACKER01" or
                            // "Trail_7" match, while a null or empty name is skipped.
                            if ((bleDevice?.name?:"").isNotEmpty()) {
                                if ((bleDevice?.name?:"").contains("tracker", true) ||
                                    (bleDevice?.name?:"").contains("trail_", true)) {
                                    pbLoading.visibility = View.GONE

                                    // Deduplicates by MAC through the adapter, because the scan
                                    // can report the same device many times; a null MAC is stored
                                    // as "".
                                    if (!adapter.hasBlueDevice(bleDevice?.mac)) {
                                        adapter.add(BluetoothBean(
                                            bleDevice?.name,
                                            bleDevice?.mac ?: "",
                                            bleDevice
                                        ))
                                    }
                                }
                            }
                        }

                        override fun onScanFinished(scanResultList: MutableList<BleDevice>?) {
                            Log.d("123->", "scanResultList=$scanResultList")
                            logD("searchBluetooth  finish")
                            hasScanResult = true
                            // Drops the pending restart check (and any other message on the
                            // handler) before the finish callback runs.
                            handler.removeCallbacksAndMessages(null)
                            callback()
                        }

                    })
                    break
                }
            }


        }

    }

    /**
     * 判断是否有已连接的A2DP、耳机或健康类蓝牙设备
     */
    private fun checkBlueToothState():Boolean{
        val a2dp = BleManager.getInstance().bluetoothAdapter.getProfileConnectionState(BluetoothProfile.A2DP)//可操控蓝牙设备，如带播放暂停功能的蓝牙耳机
        val headset = BleManager.getInstance().bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET)// 蓝牙手机耳机
        val health = BleManager.getInstance().bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEALTH)//蓝牙穿戴式设备
        var flag = -1
        if (a2dp == BluetoothProfile.STATE_CONNECTED) {
            flag = a2dp
        } else if (headset == BluetoothProfile.STATE_CONNECTED) {
            flag = headset
        } else if (health == BluetoothProfile.STATE_CONNECTED) {
            flag = health
        }
        BleManager.getInstance().bluetoothAdapter.getProfileProxy(requireActivity(), object : BluetoothProfile.ServiceListener {
            override fun onServiceConnected(profile: Int, bluetoothProfile: BluetoothProfile?) {
                val mDevices = bluetoothProfile!!.connectedDevices
                if (mDevices != null && mDevices.size > 0) {
                    for (device in mDevices) {
                        Log.i("W", "device name: " + device.name)
                    }
                } else {
                    Log.i("W", "mDevices is null")
                }
            }

            override fun onServiceDisconnected(profile: Int) {

            }
        }, flag)
        return flag != -1
    }
}
