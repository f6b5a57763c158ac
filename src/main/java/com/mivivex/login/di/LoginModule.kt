package com.mivivex.login.di

import com.mivivex.login.ui.LoginRepository
import com.mivivex.login.ui.LoginViewModel
import com.win.lib_net.net.RetrofitClient
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

// ---- 网络层 ----
val retrofitModule = module {
    // RetrofitClient.getInstance() 是单例，直接包装
    single { RetrofitClient.getInstance() }
}

// ---- 数据层 ----
val loginRepoModule = module {
    // Repository 用 single：只需一份
    single { LoginRepository(get()) }
}

// ---- ViewModel ----
val loginViewModelModule = module {
    // viewModel { } 按 Factory 方式注册，并标记为 ViewModel 定义
    viewModel { LoginViewModel(get<LoginRepository>()) }
}
