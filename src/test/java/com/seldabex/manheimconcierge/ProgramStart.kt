package com.seldabex.manheimconcierge

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.beltevik.sdk.camerax.CameraDevices
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The program's start under Robolectric: the Application from the manifest, MainActivity launched,
 * then the part of the app's JavaScript that the command line names:
 *   -Dcall=Module.method -Dargs='[...]'   calls a native module's @ReactMethod
 *   -Dcall=ViewManager.prop -Dargs='[v]'  makes that view and sets the prop
 * It prints what comes back and writes a PNG of the screen (-Dshot, default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgramStart {

    @Test
    fun start() {
        val program = Program.launch()
        assertSame(program.activity, program.reactContext.currentActivity)
        val call = System.getProperty("call")
        if (!call.isNullOrEmpty()) {
            println("$call -> ${program.call(call, JSONArray(System.getProperty("args") ?: "[]"))}")
        }
        program.screenshot(File(System.getProperty("shot") ?: "target/screen.png"))
    }
}

/** MainApplication's packages with their modules and view managers, made for the launched MainActivity. */
class Program(val controller: ActivityController<MainActivity>) {
    val activity: MainActivity = controller.get()
    val application = RuntimeEnvironment.getApplication() as MainApplication
    val reactContext = application.reactNativeHost.reactApplicationContext
    val modules: List<NativeModule> = application.reactNativeHost.reactPackages.flatMap { it.createNativeModules(reactContext) }
    val viewManagers: List<ViewManager<*, *>> = application.reactNativeHost.reactPackages.flatMap { it.createViewManagers(reactContext) }

    /** Calls Module.method (a promise, if the method takes one, is settled before this returns) or sets ViewManager.prop. */
    fun call(call: String, args: JSONArray): Any? {
        val (target, member) = call.split('.', limit = 2)
        modules.firstOrNull { it.name == target }?.let { return callModule(it, member, args) }
        val manager = viewManagers.first { it.name == target }
        return setProp(manager, member, fromJson(args.opt(0)))
    }

    fun callModule(module: NativeModule, name: String, args: JSONArray): Any? {
        val method = module.javaClass.methods.first { it.name == name && it.isAnnotationPresent(ReactMethod::class.java) }
        val promise = PromiseImpl()
        val values = method.parameterTypes.mapIndexed { i, type ->
            if (type == Promise::class.java) promise else convert(fromJson(args.opt(i)), type)
        }
        val returned = method.invoke(module, *values.toTypedArray())
        idle()
        return if (method.parameterTypes.contains(Promise::class.java)) promise else returned
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : View> setProp(manager: ViewManager<T, *>, prop: String, value: Any?): T {
        val view = manager.createView(ThemedReactContext(reactContext, activity))
        activity.findViewById<ViewGroup>(android.R.id.content).addView(view, ViewGroup.LayoutParams(-1, -1))
        manager.updateProperties(view, mapOf(prop to value))
        idle()
        return view
    }

    fun screenshot(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen written to ${file.absolutePath}")
    }

    companion object {
        fun launch(): Program {
            // the device's back camera and video encoder (Robolectric's shadows, see CameraDevices)
            CameraDevices.install(RuntimeEnvironment.getApplication())
            return Program(Robolectric.buildActivity(MainActivity::class.java).setup()).also { it.idle() }
        }

        fun fromJson(value: Any?): Any? = when (value) {
            null, JSONObject.NULL -> null
            is JSONArray -> JavaOnlyArray((0 until value.length()).map { fromJson(value.get(it)) })
            else -> value
        }

        private fun convert(value: Any?, type: Class<*>): Any? = when {
            value is Number && (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) -> value.toInt()
            value is Number && (type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType) -> value.toDouble()
            else -> value
        }
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
