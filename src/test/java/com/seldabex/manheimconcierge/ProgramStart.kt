package com.seldabex.manheimconcierge

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.beltevik.sdk.camerax.CameraDevices
import com.beltevik.sdk.common.internal.coroutines.ApiPaths
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.PromiseImpl
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.oblato.prefixserver.PrefixServer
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
import stubs.upload.UploadServer
import java.io.File
import java.time.Duration

/**
 * The program's start under Robolectric: the Application from the manifest, MainActivity launched,
 * then the part of the app's JavaScript that the command line names:
 *   -Dcall=Module.method -Dargs='[...]'   calls a native module's @ReactMethod
 *   -Dcall=ViewManager.prop -Dargs='[v]'  makes that view and sets the prop
 * As the host it brings up the servers the program reaches (stand-ins from stubs/): the upload
 * server's at ApiPaths' base address (it refuses the licence and serves the files of the folder
 * -Dvdp.files at their paths) and the prefix server's at scanner.server.address; it runs the
 * services the program starts and shows the activity a call starts.
 * It prints what comes back and writes a PNG of the screen (-Dshot, default target/screen.png).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ProgramStart {

    @Test
    fun start() {
        val server = UploadServer.start()
        System.setProperty(ApiPaths.BASE_URL_PROPERTY, server.baseUrl())
        System.getProperty("vdp.files")?.let { File(it) }?.let { dir ->
            dir.walk().filter { it.isFile }.forEach { server.store("/" + it.relativeTo(dir).invariantSeparatorsPath, it.readBytes()) }
        }
        val prefixServer = PrefixServer(File("stubs/prefix-server/prefix-table.txt"))
        System.setProperty("scanner.server.address", prefixServer.address)
        try {
            val program = Program.launch()
            assertSame(program.activity, program.reactContext.currentActivity)
            runServices(program)
            var screen: Activity = program.activity
            val call = System.getProperty("call")
            if (!call.isNullOrEmpty()) {
                println("$call -> ${program.call(call, JSONArray(System.getProperty("args") ?: "[]"))}")
                runServices(program)
                shadowOf(program.activity).peekNextStartedActivity()?.let { screen = program.show(it) }
            }
            // the host's main loop runs on while the program's background work (network, images) comes back
            val end = System.currentTimeMillis() + 3_000
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
            program.screenshot(screen, File(System.getProperty("shot") ?: "target/screen.png"))
        } finally {
            prefixServer.stop()
        }
    }

    private fun runServices(program: Program) =
        program.runStartedServices().forEach { println("service ${it.component!!.shortClassName} ran ${it.action}") }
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

    /** Runs the services the program started, as Android would (Robolectric records them and runs none), each until it stops itself. */
    fun runStartedServices(): List<Intent> = generateSequence { shadowOf(application).nextStartedService }.toList().onEach { intent ->
        @Suppress("UNCHECKED_CAST")
        val service = Robolectric.buildService(Class.forName(intent.component!!.className) as Class<Service>, intent).create().startCommand(0, 1).get()
        val end = System.currentTimeMillis() + 20_000
        while (!shadowOf(service).isStoppedBySelf && System.currentTimeMillis() < end) Thread.sleep(20)
    }

    /** Shows a started activity as Android would (Robolectric records it and shows none): created and resumed. */
    fun show(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val shown = Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup().get()
        idle()
        return shown
    }

    fun screenshot(screen: Activity, file: File) {
        val root = screen.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen of ${screen.javaClass.simpleName} written to ${file.absolutePath}")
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
