/*
 * Gives fragments a fixed start-up sequence and an EventBus subscription tied to the view's
 * lifetime: registration happens in onViewCreated before the hooks run, and unregistration happens
 * in onDestroyView. firstLoad flips after the first onResume, which lets subclasses tell the first
 * appearance from later ones.
 */
package com.velneren.chat.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.mivivex.base.event.EventCenter
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Inflates getLayoutId(), then runs initView (which sets the ViewModel), observer and initData.
 * Receives EventBus events while its view exists.
 */
abstract class BaseKotlinFragment : Fragment() {
    private var firstLoad = true

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? = inflater.inflate(getLayoutId(), container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // EventBus throws if an object registers twice, so pairing this with onDestroyView matters
        // when the view is recreated; the @Subscribe method below ensures there is a subscriber to
        // register.
        EventBus.getDefault().register(this)
        initView()
        observer()
        initData()
    }

    override fun onResume() {
        super.onResume()
        firstLoad = false
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
    }

    /**
     * True until the first onResume has finished.
     */
    fun isFirstLoad(): Boolean = firstLoad

    abstract fun getLayoutId(): Int

    abstract fun initView()

    open fun initData() {}

    open fun observer() {}

    /**
     * 接收EventBus事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onEventMainThread(center: EventCenter<*>?) {}
}
