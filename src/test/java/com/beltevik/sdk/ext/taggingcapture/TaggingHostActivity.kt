package com.beltevik.sdk.ext.taggingcapture

import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.NavController
import androidx.navigation.fragment.NavHostFragment
import com.beltevik.sdk.ext.taggingcapture.internal.util.KeyDownListener
import com.beltevik.sdk.ext.taggingcapture.ui.ResultingActivity

/**
 * The host flow as the tests play it: an activity whose NavHostFragment holds the tag screens'
 * graph (res/xml/fyu_tagging_host_graph.xml), started at the destination `start` with the
 * intent's extras as its arguments. It hands volume keys to the screen shown and keeps the
 * results the dialogs send to a [ResultingActivity].
 */
class TaggingHostActivity : AppCompatActivity(), ResultingActivity {

    lateinit var navController: NavController
    val results = mutableListOf<Pair<Int, Int>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        setTheme(R.style.FyuTheme_Tagging)
        super.onCreate(savedInstanceState)
        // The graph's container sits inside the content view, so snackbars find the content view.
        val container = androidx.fragment.app.FragmentContainerView(this).apply { id = android.view.View.generateViewId() }
        setContentView(container)
        val host = NavHostFragment()
        supportFragmentManager.beginTransaction()
            .replace(container.id, host)
            .setPrimaryNavigationFragment(host)
            .commitNow()
        navController = host.navController
        val graph = navController.navInflater.inflate(R.xml.fyu_tagging_host_graph)
        graph.startDestination = intent.getIntExtra("start", graph.startDestination)
        navController.setGraph(graph, intent.extras)
    }

    val shown get() = supportFragmentManager.primaryNavigationFragment!!.childFragmentManager.primaryNavigationFragment

    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean =
        (shown as? KeyDownListener)?.onKeyDown(keyCode, event) ?: super.onKeyDown(keyCode, event)

    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        results += requestCode to resultCode
    }
}
