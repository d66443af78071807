/*
 * A suspending wrapper whose only step is awaiting the view model's init.
 */
package net.synoro.desktop

import net.synoro.shared.viewmodel.MainViewModel

internal suspend fun initViewModelEffect(viewModel: MainViewModel) {
    viewModel.init()
}
