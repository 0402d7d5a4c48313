/*
 * Runs onViewInit once, lazily, for a fragment in a ViewPager: only after its view exists and it
 * has been made visible, whichever happens last.
 */
package com.renvofen.jlcam.ui

import android.os.Bundle
import android.view.View

/**
 * 使用ViewPager装载 ‘懒加载’ 需要重写 {@link #onViewInit()} 方法
 */
abstract class ViewPagerFragment : BaseFragment() {

    protected open var isVisibleToUser = false
    protected open var firstInit = true

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        this.isVisibleToUser = isVisibleToUser
        callViewInit()
    }

    /**
     * Covers the visibility hint arriving before the view exists; setUserVisibleHint covers the
     * reverse order.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        callViewInit()
    }

    /**
     * 仅在视图已创建、可见且首次初始化时执行
     */
    private fun callViewInit() {
        if (null != view && firstInit && isVisibleToUser) {
            firstInit = false
            onViewInit()
        }
    }


}
