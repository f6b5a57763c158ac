/*
 * Generic base fragment that inflates a data binding in onCreateView. Once the view exists, it
 * resolves its view model from the first type argument and runs initData, then initView. Both
 * lateinit fields are unset before these callbacks, so subclasses must not read them earlier.
 */
package com.mivivex.base.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.databinding.DataBindingUtil
import androidx.databinding.ViewDataBinding
import androidx.fragment.app.Fragment
import kotlin.reflect.KClass
import org.koin.androidx.viewmodel.ext.android.getViewModel

abstract class BaseFragment<T: BaseViewModel, M: ViewDataBinding >: Fragment(){
    protected lateinit var mViewModel: T
    protected lateinit var mViewBinding: M

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        mViewBinding = DataBindingUtil.inflate(inflater,getLayoutResId(), container, false)
        return mViewBinding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViewModel()
        // initData runs before initView here, the reverse of BaseActivity's order.
        initData()
        initView()
    }

    abstract fun getLayoutResId(): Int

    abstract fun initView()

    abstract fun initData()

    private fun initViewModel() {
        // Uses the first supertype's first type argument, so subclasses must extend BaseFragment
        // directly with a concrete view model class.
        val vmType = javaClass.kotlin.supertypes[0].arguments[0].type!!
        val cls = vmType.classifier!! as KClass<T>
        mViewModel = getViewModel(cls)
    }
}
