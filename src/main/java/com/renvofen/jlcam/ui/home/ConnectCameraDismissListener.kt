/*
 * A single shared click listener that only dismisses the dialog whose button was pressed.
 */
package com.renvofen.jlcam.ui.home

import android.content.DialogInterface

/**
 * 连接Camera对话框关闭监听
 */
internal object ConnectCameraDismissListener :DialogInterface.OnClickListener{
    override fun onClick(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
    }

}
