package com.renvofen.jlcam.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.Fragment

/**
 * Inflates [layout] and calls [onViewInit] once the view exists; [ViewPagerFragment] overrides
 * onViewCreated to defer that call until the page is visible.
 */
abstract class BaseFragment : Fragment() {

    /**
     * Inflated in onCreateView.
     */
    @LayoutRes
    abstract fun layout(): Int

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the view to the container.
        return inflater.inflate(layout(), container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs after super.onViewCreated, once for every view creation, e.g. again after a return
        // from the back stack.
        onViewInit()
    }

    /**
     * 视图创建后初始化，requireView() 此时可用
     */
    open fun onViewInit() {
    }
}
