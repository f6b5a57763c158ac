/*
 * Registers Koin dependency definitions for the home, chat, space and mine screens and gathers
 * them, with the login and retrofit modules, into allModule. Repositories are shared singletons
 * and view models are created per owner, each receiving its dependency through get().
 */
package com.velneren.chat.di

import com.mivivex.base.base.NoViewModel
import com.mivivex.login.di.loginRepoModule
import com.mivivex.login.di.loginViewModelModule
import com.mivivex.login.di.retrofitModule
import com.velneren.chat.ui.chat.ChatRepository
import com.velneren.chat.ui.chat.viewmodel.ChatViewModel
import com.velneren.chat.ui.home.HomeRepository
import com.velneren.chat.ui.home.HomeViewModel
import com.velneren.chat.ui.mine.MineRepository
import com.velneren.chat.ui.mine.viewmodel.MineViewModel
import com.velneren.chat.ui.space.SpaceRepository
import com.velneren.chat.ui.space.SpaceViewModel
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module

val noViewModelModule = module {
    viewModel { NoViewModel() }
}
val homeRepoModule = module {
    // single keeps one HomeRepository for the whole Koin context, so every HomeViewModel shares
    // it.
    single {
        HomeRepository(get())
    }
}
val homeViewModelModule = module {
    // get() resolves the constructor argument by type from the loaded modules, here
    // HomeRepository.
    viewModel { HomeViewModel(get()) }

}
val chatRepositoryModule = module {
    single {
        ChatRepository(get())
    }
}
val chatViewModelModule = module {
    viewModel { ChatViewModel(get()) }
}
val spaceRepoModule = module {
    single {
        SpaceRepository(get())
    }
}
val spaceViewModelModule = module {
    viewModel { SpaceViewModel(get()) }
}
val mineRepoModule = module {
    single { MineRepository(get()) }
}
val mineViewModelModule = module {
    viewModel { MineViewModel(get()) }
}

/**
 * Any module left out of this list makes get() for its definitions fail at runtime, when first
 * requested.
 */
val allModule = listOf(
    retrofitModule,
    noViewModelModule,
    chatViewModelModule, chatRepositoryModule,
    loginRepoModule, loginViewModelModule,
    homeRepoModule, homeViewModelModule,
    spaceRepoModule, spaceViewModelModule,
    mineRepoModule, mineViewModelModule
)
