/*
 * Keeps a SpaceViewModel and a fragment but overrides no lifecycle callbacks.
 */
package com.velneren.chat.ui.space

import androidx.fragment.app.Fragment
import androidx.lifecycle.DefaultLifecycleObserver

class SpaceLifeCycleListener(val viewModel: SpaceViewModel, val context: Fragment) :
    DefaultLifecycleObserver {

}
