package adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.sbox.leanback.trezorx.ui.ProfileFragment

/**
 * The two activation pages of ProfileFragment: code entry, then the QR code.
 */
class InputPagerAdapter(fm: FragmentManager, lifecycle: Lifecycle, private val parent: ProfileFragment) :
    FragmentStateAdapter(fm, lifecycle) {
    override fun getItemCount(): Int = 2

    override fun createFragment(position: Int): Fragment =
        if (position == 0) ProfileFragment.InputCodeViewFragment(parent)
        else ProfileFragment.InputQrCodeViewFragment(parent)
}
