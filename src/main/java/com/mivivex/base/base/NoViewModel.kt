package com.mivivex.base.base

/**
 * For screens that need no ViewModel of their own.
 */
class NoViewModel : BaseViewModel()
