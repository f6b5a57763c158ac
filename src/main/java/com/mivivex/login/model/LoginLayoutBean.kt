/*
 * Empty observable bean for data binding; it adds no properties or methods beyond BaseObservable.
 */
package com.mivivex.login.model

import androidx.databinding.BaseObservable

class LoginLayoutBean : BaseObservable()
