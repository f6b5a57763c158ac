/*
 * Generic base screen that sets up a view model and optional data binding from its type arguments.
 * It registers itself with EventBus and ActivityManager and forwards loading and toast signals
 * from the view model to the UI. onCreate fixes the order: register, set content, create the view
 * model, observe loading, pass intent extras, then call observer, initView and initData. onDestroy
 * undoes the registrations and hides the dialog.
 */
package com.mivivex.base.base

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.lifecycle.Observer
import com.blankj.utilcode.util.ToastUtils
import com.mivivex.base.event.EventCenter
import com.mivivex.base.widget.LoadingDialog
import java.lang.ref.WeakReference
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import kotlin.reflect.KClass
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.koin.androidx.viewmodel.ext.android.getViewModel

abstract class BaseActivity<VM : BaseViewModel, DB : ViewDataBinding> : AppCompatActivity() {
    lateinit var mViewModel: VM
        protected set
    protected var mViewBinding: DB? = null
    private var dialog: LoadingDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBus.getDefault().register(this)
        ActivityManager.instance.addActivity(WeakReference(this))
        val type: Type =
            (javaClass.genericSuperclass as ParameterizedType).actualTypeArguments[1]
        val dbClass = type as Class<*>
        // With ViewDataBinding itself as DB, no binding is made and mViewBinding stays null; a
        // generated binding class gets a binding from DataBindingUtil.
        if (ViewDataBinding::class.java == dbClass ) {
            setContentView(getLayoutResId())
        }else if (ViewDataBinding::class.java.isAssignableFrom(dbClass)) {
            mViewBinding = DataBindingUtil.setContentView(this, getLayoutResId())
        } else {
            setContentView(getLayoutResId())
        }
        // Must run before registerLoadingChange, which reads the lateinit mViewModel.
        initViewModel()
        registerLoadingChange()
        // onBundle is called only when the launching intent carried extras.
        intent.extras?.let {
            onBundle(it)
        }
        observer()
        initView()
        initData()
    }

    open fun observer() {}

    /**
     * 接收EventBus事件
     */
    @Subscribe
    open fun onEventMainThread(center: EventCenter<*>?) {
        if (center != null)
            onEventComing(center)
    }

    open fun onEventComing(center: EventCenter<*>?) {}

    override fun onDestroy() {
        EventBus.getDefault().unregister(this)
        // A new WeakReference is enough because removeActivity compares the referenced activity.
        ActivityManager.instance.removeActivity(WeakReference(this))
        dismissLoading()
        super.onDestroy()
    }

    private fun initViewModel() {
        // Takes the first type argument of the first supertype as the view model class and obtains
        // the instance from Koin.
        val vmType = javaClass.kotlin.supertypes[0].arguments[0].type!!
        val cls = vmType.classifier!! as KClass<VM>
        mViewModel = getViewModel(cls)
    }

    abstract fun getLayoutResId(): Int

    abstract fun initView()

    abstract fun initData()

    abstract fun onBundle(bundle: Bundle)

    inline fun <reified T> startActivity(bundle: Bundle? = null) {
        val intent = Intent(this, T::class.java).apply {
            bundle?.let {
                this.putExtras(it)
            }
        }
        startActivity(intent)
    }


    private fun registerLoadingChange() {
        mViewModel.loadingUI.showDialog.observe(this, Observer {
            showLoading(it)
        })
        mViewModel.loadingUI.dismissDialog.observe(this, Observer {
            dismissLoading()
        })
        mViewModel.loadingUI.toastEvent.observe(this, Observer {
            ToastUtils.showShort(it)
        })
    }

    private fun showLoading(msg: String = "网络请求中...") {
        // Reuses a dialog that is already showing and only changes its text; otherwise creates a
        // new dialog that touches outside cannot cancel.
        if (dialog != null && dialog!!.isShowing)
            dialog?.setMessage(msg)
        else {
            dialog = LoadingDialog(this)
            dialog!!.apply {
                setCanceledOnTouchOutside(false)
                setMessage(msg)
            }
            // Show dialog
            dialog!!.show()
        }
    }

    private fun dismissLoading() {
        if (dialog != null && dialog!!.isShowing) {
            dialog!!.dismiss()
        }
    }
}
