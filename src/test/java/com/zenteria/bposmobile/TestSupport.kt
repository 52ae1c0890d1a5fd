package com.zenteria.bposmobile

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.DialogInterface
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import org.robolectric.RuntimeEnvironment
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.TimeUnit

/** Shared steps of the tests: the app's files, the scanner's answer and the screens it opens. */
object TestSupport {

    val app: Application get() = RuntimeEnvironment.getApplication()

    val externalAppDir: File get() = File(Environment.getExternalStorageDirectory(), "bposmobile").apply { mkdirs() }

    fun grantAll() = shadowOf(app).grantPermissions(
        Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)

    /** Puts the configs that start-up imports into the external app folder. */
    fun provideConfigs(appConfig: String, bposConfig: String? = """{"terminalId":"T-01","workingDir":"/sdcard"}""") {
        File(externalAppDir, "bposconfig").writeText(appConfig)
        bposConfig?.let { File(externalAppDir, "CONFIG.JSN").writeText(it) }
    }

    fun startMain(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Presses the scan button and answers the scanner with [contents]. */
    fun scan(main: Activity, contents: String?) {
        main.findViewById<View>(R.id.scanButton).performClick()
        answerScan(main, contents)
    }

    fun answerScan(activity: Activity, contents: String?) {
        val shadow = shadowOf(activity)
        val scanIntent = shadow.nextStartedActivityForResult.intent
        shadow.nextStartedActivity
        val data = Intent()
        contents?.let { data.putExtra(Intents.Scan.RESULT, it) }
        shadow.receiveResult(scanIntent, Activity.RESULT_OK, data)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Waits for [from] to start an activity (background threads may start it) and returns its intent. */
    fun awaitStarted(from: Activity, timeoutMs: Long = 10000): Intent {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            idle()
            shadowOf(from).nextStartedActivity?.let { return it }
            Thread.sleep(20)
        }
        fail("no activity started by $from")
        throw AssertionError()
    }

    /** Opens the activity that [from] started, checking that it is a [cls]. */
    fun <T : Activity> openedController(from: Activity, cls: Class<T>): ActivityController<T> {
        val intent = awaitStarted(from)
        assertEquals(cls.name, intent.component?.className)
        return Robolectric.buildActivity(cls, intent).setup()
    }

    fun <T : Activity> opened(from: Activity, cls: Class<T>): T = openedController(from, cls).get()

    /** Runs one operation through the app's adapter, as the operation screens do. */
    fun <T> withAdapter(block: BPOSAdapter.() -> T): T {
        val adapter = BPOSAdapter(app, "9")
        adapter.open()
        try {
            return adapter.block()
        } finally {
            adapter.close()
            awaitOfflineSend()
        }
    }

    /** Waits until the adapter's offline sends queued so far have run. */
    fun awaitOfflineSend() {
        val field = BPOSAdapter::class.java.getDeclaredField("executor").apply { isAccessible = true }
        (field.get(null) as ExecutorService).submit {}.get(30, TimeUnit.SECONDS)
    }

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(activity: Activity, id: Int) {
        activity.findViewById<View>(id).performClick()
        idle()
    }

    /** Answers yes to the dialog shown last. */
    fun confirmDialog() {
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    fun lastToast(): String? = ShadowToast.getTextOfLatestToast()

    fun waitFor(timeoutMs: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) fail("condition not met in time")
            idle()
            Thread.sleep(20)
        }
    }
}

/** The stand-in server of stubs/server, started on a free loopback port for one test. */
class StandInServer(user: String, password: String, folder: File? = null) : AutoCloseable {
    private val process: Process
    val address: String

    init {
        val java = File(System.getProperty("java.home"), "bin/java").path
        val source = File(System.getProperty("stubs.dir"), "server/StandInServer.java").path
        process = ProcessBuilder(listOf(java, source, "127.0.0.1:0", user, password) + listOfNotNull(folder?.path))
            .redirectErrorStream(true).start()
        val first = process.inputStream.bufferedReader().readLine() ?: ""
        address = first.removePrefix("listening on ")
        check(first.startsWith("listening on ")) { "stand-in server did not start: $first" }
    }

    override fun close() {
        process.destroy()
        process.waitFor()
    }
}
