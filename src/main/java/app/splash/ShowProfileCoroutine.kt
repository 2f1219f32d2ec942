package app.splash

import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager

import app.sbox.leanback.trezorx.R
import app.sbox.leanback.trezorx.SboxApplication
import app.sbox.leanback.trezorx.ui.ProfileFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/** Opens the profile screen after a short delay. */
val showProfileCoroutine: suspend CoroutineScope.() -> Unit = {
	delay(100L)
	val fragment = ProfileFragment()
	val activity: FragmentActivity = SboxApplication.mainActivity!!
	val manager: FragmentManager = activity.supportFragmentManager
	val transaction = manager.beginTransaction()
	transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_right)
	transaction.add(R.id.main_frame, fragment)
	transaction.commit()
}
