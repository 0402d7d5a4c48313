/*
 * A centred dialog fragment that offers two actions: open the system Wi-Fi settings, or pass a
 * Bluetooth request to a listener. onAttach stores the host activity. onCreateDialog inflates the
 * layout, wires both buttons through initListener and sizes the window from the screen metrics.
 * Each button closes the dialog after it acts. The isShow flag guards showDialog and hideDialog
 * against repeated calls, and onResume and onPause keep it in step with the lifecycle. The
 * listener must be set through setOnClickOpenBlueTooth before the Bluetooth button can be used
 * safely.
 */
package com.renvofen.jlcam.ui.widget

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.renvofen.jlcam.R
import com.renvofen.jlcam.ui.home.ConnectionFragment

class SelectDialog : DialogFragment() {
    private lateinit var contentView // 对话框视图
            : View
    private var mScreenDensity // 屏幕密度因子，例如0.75(ldpi)、1(mdpi)、1.5(hdpi)、2(xhdpi)等
            = 0f
    private var mScreenHeight // 屏幕高度，单位px
            = 0
    private var mScreenWidth // 屏幕宽度，单位px
            = 0

    private var mContext // 上下文
            : Activity? = null

    private var isShow = false // 对话框状态
    private lateinit var btConnectWifi :TextView
    private lateinit var btBlueTooth :TextView
    private lateinit var  onOpenBlueToothClick :OnOpenBlueToothClick
    fun setOnClickOpenBlueTooth( clickOpenBlueToothClick: OnOpenBlueToothClick){
        this.onOpenBlueToothClick = clickOpenBlueToothClick
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The cast throws if the host context is not an Activity; onCreateDialog later depends on
        // this field to reach the window manager.
        mContext = context as Activity
    }

    @Deprecated("Deprecated in Java")
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        mContext = getContext() as Activity?
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = Dialog(requireActivity())
        // Inflated with the stored activity; initListener must run after this line because it
        // looks up both buttons inside contentView.
        contentView = View.inflate(mContext, R.layout.dialog_select, null)
        initListener()
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE) // 去除标题
        dialog.setContentView(contentView)
        dialog.setCanceledOnTouchOutside(true)
        val metrics = DisplayMetrics()
        val windowManager = mContext!!.windowManager
        // These metrics fill the three screen fields, but only the width is used below, to size
        // the window.
        windowManager.defaultDisplay.getMetrics(metrics) // 获取屏幕分辨率
        mScreenDensity = metrics.density
        mScreenHeight = metrics.heightPixels
        mScreenWidth = metrics.widthPixels
        val window = dialog.window // 获取窗口
        if (null != window) {
            // 透明背景
            window.setBackgroundDrawable(
                ColorDrawable(resources.getColor(R.color.colorTrans))
            )
            // 指定四周窗口的透明度
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            val windowParams = window.attributes // 获取属性
            windowParams.gravity = Gravity.CENTER or Gravity.CENTER
            /* 调整宽度，高度自适应 */windowParams.width = mScreenWidth * 4 / 5
            windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT
            window.attributes = windowParams
        }
        return dialog
    }

    /**
     * 初始化事件监听器
     */
    private fun initListener() {
        btConnectWifi = contentView.findViewById(R.id.bt_connect_wifi)
        btBlueTooth = contentView.findViewById(R.id.bt_bluetooth_open)

        btConnectWifi.setOnClickListener {
            val intent = Intent(Settings.ACTION_WIFI_SETTINGS)
            // The request code reaches the host activity's onActivityResult, not this fragment's.
            requireActivity().startActivityForResult(intent, ConnectionFragment.REQUEST_TWO_SET_WIFI)
            // This dismisses only while isShow is true, which onResume sets once the dialog is
            // showing.
            hideDialog()
        }
        btBlueTooth.setOnClickListener{
            // Throws if no listener was ever set, because the lateinit field is read here.
            onOpenBlueToothClick.onClickOpenBluetooth()
            hideDialog()
        }
    }

    fun showDialog(fragmentManager: FragmentManager?) {
        // A second call while the flag is set does nothing, so a quick double tap adds the
        // fragment only once under the tag.
        if (!isShow) {
            // A null manager fails here before the flag changes.
            show(fragmentManager!!, "TAG")
            isShow = true
        }
    }

    fun hideDialog() {
        if (isShow) {
            dismiss()
            isShow = false
        }
    }

    override fun onResume() {
        super.onResume()
        // The lifecycle keeps the flag in step: it is true while resumed and false once paused.
        isShow = true
    }

    override fun onPause() {
        super.onPause()
        isShow = false
    }

    interface OnOpenBlueToothClick{
        fun onClickOpenBluetooth()
    }
}
