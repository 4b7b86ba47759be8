package com.beltevik.sdk.ext.carmodeflow

import android.os.Bundle
import android.view.KeyEvent
import android.view.OrientationEventListener
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import com.beltevik.sdk.ext.carmodeflow.databinding.CarmodeNavActivityBinding
import com.beltevik.sdk.ext.carmodeflow.viewmodel.CarModeFlowViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.OrientationViewModel
import com.beltevik.sdk.ext.carmodeflow.viewmodel.SessionViewModelFactory
import com.beltevik.sdk.ext.taggingcapture.internal.util.KeyDownListener

/**
 * The car capture flow (started by CarSession): hosts the flow's navigation graph, whose screens
 * share the [CarModeFlowViewModel] built from this activity's intent. The empty start screen is
 * left for the root, which routes the session; the screens set the activity's result.
 */
class CarSessionNavActivity : AppCompatActivity() {

    private lateinit var binding: CarmodeNavActivityBinding

    private val flowViewModel: CarModeFlowViewModel by viewModels { SessionViewModelFactory(this, intent) }
    private val orientationViewModel: OrientationViewModel by viewModels()

    private lateinit var orientationListener: OrientationEventListener

    private val navHostFragment: NavHostFragment
        get() = supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = CarmodeNavActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        flowViewModel.session
        if (savedInstanceState == null) {
            CarSessionNavGraphSetup.navigate(navHostFragment)
        }
        // The capture screens follow the device orientation (rotate-screen prompt).
        orientationListener = object : OrientationEventListener(this) {
            override fun onOrientationChanged(orientation: Int) {
                orientationViewModel.updateOrientation(orientation)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        orientationListener.enable()
    }

    override fun onPause() {
        orientationListener.disable()
        super.onPause()
    }

    /** Volume keys capture on the screens that take them. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        val current = navHostFragment.childFragmentManager.primaryNavigationFragment
        if (current is KeyDownListener && current.onKeyDown(keyCode, event) == true) return true
        return super.onKeyDown(keyCode, event)
    }
}
