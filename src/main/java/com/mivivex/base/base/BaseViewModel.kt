package com.mivivex.base.base

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

/**
 * BaseActivity observes loadingUI: showDialog opens the loading dialog with its text,
 * dismissDialog closes it, toastEvent shows a toast.
 */
open class BaseViewModel : ViewModel() {
    val loadingUI = UIChange()

    class UIChange {
        val showDialog = MutableLiveData<String>()
        val dismissDialog = SingleLiveEvent<Void>()
        val toastEvent = MutableLiveData<String>()
    }

    /**
     * An event with no payload: call() notifies the observers. Must be called on the main thread.
     */
    class SingleLiveEvent<T> : MutableLiveData<T>() {
        fun call() {
            value = null
        }
    }
}
