/*
 * Drives OnboardingActivity as a user would. Fields and buttons are found by the string they show
 * or hint, the test types and clicks, and then it waits on the main looper until an expected
 * string appears. Accounts are made through ApiClient or by a cookie-less post, so each test
 * starts signed in or signed out as it needs. Before each test, restartApp drops the cached
 * ApiClient and SessionStore. Sign-in, pairing, scanning a car's link and choosing a bonded
 * Bluetooth device are each checked against StandIn, with started services and activities read
 * from Robolectric's shadows.
 */
package com.dorvinor.mirror

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dorvinor.youtubesync.mirror.CaptureService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StandIn

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = "https://store-server.example"

    @Before fun up() {
        StandIn.ensureUp()
        restartApp()
    }

    /**
     * Each call builds a new activity; a test that launches twice works through each one's own
     * reference.
     */
    private fun launch() = Robolectric.buildActivity(OnboardingActivity::class.java).setup().get()

    /**
     * Walks the view tree lazily, each parent before its children, so the first() in view() stops
     * at the earliest match.
     */
    private fun views(v: View): Sequence<View> = sequenceOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { views(g.getChildAt(it)) } } ?: emptySequence())

    /** The view showing (or hinting) string [res]. */
    private fun Activity.view(res: Int) = views(window.decorView).filterIsInstance<TextView>()
        .first { it.text.toString() == getString(res) || it.hint?.toString() == getString(res) }

    /**
     * Unlike view(), this matches shown text only, not hints, and answers false instead of
     * throwing when nothing matches.
     */
    private fun Activity.shows(res: Int) = views(window.decorView).any { it is TextView && it.text.toString() == getString(res) }

    /**
     * Takes the last shown AlertDialog still showing with the given title; it throws when there is
     * none, which is why waits wrap it in runCatching.
     */
    private fun dialog(title: Int) = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>().last {
        it.isShowing && it.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)?.text == app.getString(title)
    }

    /**
     * Registers a fresh account and loads it with getMe, so the session already holds the user
     * when the activity starts.
     */
    private fun signUp(email: String = newEmail()): ApiClient {
        val api = ApiClient.get(app)
        call<String> { api.register(email, "password1", null, it) }.getOrThrow()
        call<ApiClient.MeResponse> { api.getMe(it) }.getOrThrow()
        return api
    }

    @Test fun registersAndSignsInOnTheScreen() {
        val a = launch()
        a.view(R.string.switch_to_register).performClick()
        (a.view(R.string.hint_email) as EditText).setText("not-an-email")
        a.view(R.string.btn_register).performClick()
        // The error is checked straight after the click, so the email check needs no server reply.
        assertTrue(a.shows(R.string.error_email_invalid))
        (a.view(R.string.hint_email) as EditText).setText(newEmail())
        (a.view(R.string.hint_password) as EditText).setText("short")
        a.view(R.string.btn_register).performClick()
        assertTrue(a.shows(R.string.error_password_too_short))
        (a.view(R.string.hint_password) as EditText).setText("password1")
        a.view(R.string.btn_register).performClick()
        // A valid form goes to the server; the car step's title appears once registration
        // succeeds.
        await { a.shows(R.string.onboarding_car_title) }

        // Another account, made on another phone: signing in here asks for the mailed code.
        call<Unit> { ApiClient.get(app).logout(it) }
        val email = newEmail()
        post("https://service.example/api/register", """{"email":"$email","password":"password1"}""")
        // A new activity is launched, because the first one has moved on to the car step.
        val b = launch()
        (b.view(R.string.hint_email) as EditText).setText(email)
        (b.view(R.string.hint_password) as EditText).setText("password2")
        b.view(R.string.btn_sign_in).performClick()
        await { b.shows(R.string.error_login_wrong) }
        (b.view(R.string.hint_password) as EditText).setText("password1")
        b.view(R.string.btn_sign_in).performClick()
        // The right password on a phone that has not given a code reveals the code field instead
        // of signing in.
        await { b.view(R.string.hint_otp).visibility == View.VISIBLE }
        (b.view(R.string.hint_otp) as EditText).setText(mailedCode(email))
        b.view(R.string.btn_sign_in).performClick()
        await { b.shows(R.string.onboarding_car_title) }
        assertEquals(email, SessionStore.get(app).getUserName())
    }

    @Test fun pairsThenOpensTheScanner() {
        signUp()
        val a = launch()
        a.view(R.string.btn_connect_car).performClick()
        // Robolectric only records the service start, so the test builds CaptureService itself
        // with the recorded ACTION_PAIR intent.
        await { shadowOf(app).peekNextStartedService() != null }
        val pair = shadowOf(app).nextStartedService
        assertEquals(CaptureService.ACTION_PAIR to server, pair.action to pair.getStringExtra("server"))
        Robolectric.buildService(CaptureService::class.java, pair).create().startCommand(0, 1)
        // Once pairing stops being in progress with no error, the activity goes on to start the
        // barcode scan intent.
        await { !a.isPairingInProgress }
        assertTrue(CaptureService.isPaired(app, server))
        assertNull(a.pairErrorMessage)
        assertEquals("com.google.zxing.client.android.SCAN", shadowOf(a).nextStartedActivity.action)
    }

    @Test fun pairingThatNeverCompletesTimesOutWithTheServiceError() {
        val a = launch()
        val main = android.os.Handler(android.os.Looper.getMainLooper())
        a.isPairingInProgress = true
        // The poll is run by hand. With a start time of now, pairing is still in progress. With a
        // start 12 001 ms back, the time limit has passed, so it gives up and shows
        // error_pair_service.
        PairingPollRunnable(a, System.currentTimeMillis(), main).run()
        assertTrue(a.isPairingInProgress)
        PairingPollRunnable(a, System.currentTimeMillis() - 12_001, main).run()
        assertEquals(false, a.isPairingInProgress)
        assertTrue(a.shows(R.string.error_pair_service))
    }

    @Test fun scannedCarLinkIsConfirmedAndApproved() {
        val api = signUp()
        // A cookie-less link request made from the car side returns url, token and car; the url is
        // what a scan would yield.
        val car = post("$server/api/car/link", """{"name":"Model Y"}""")
        val a = launch()
        // A link on another host is refused at once with error_invalid_qr.
        a.handleScannedQr("https://example.com/link/x")
        assertTrue(a.shows(R.string.error_invalid_qr))
        a.startScannerFlow()
        val scan = shadowOf(a).nextStartedActivity
        // Returns the result as the scanner activity would, with the link under SCAN_RESULT.
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", car.getString("url")))
        // The confirm dialog appears only after the link is looked up; dialog() throws until then.
        await { runCatching { dialog(R.string.dialog_confirm_car_title) }.isSuccess }
        dialog(R.string.dialog_confirm_car_title).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        await { a.shows(R.string.car_status_linked) }
        assertEquals("approved", call<ApiClient.LinkResponse> { api.getLink(car.getString("token"), it) }.getOrThrow().state)

        // The same car, scanned by another account.
        call<Unit> { api.logout(it) }
        signUp()
        // Asks for a new link for the same car id while a different account is signed in.
        val again = post("$server/api/car/link", """{"car":"${car.getString("car")}"}""")
        a.handleScannedQr(again.getString("url"))
        await { a.shows(R.string.error_car_other_account) }
    }

    @Test fun chosenBluetoothDeviceIsTheSavedCar() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adapter = app.getSystemService(BluetoothManager::class.java).adapter
        val phones = adapter.getRemoteDevice("00:11:22:33:44:55").also { shadowOf(it).setName("Headphones") }
        val car = adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF").also { shadowOf(it).setName("Tesla Model 3") }
        // The devices are bonded headphones first, so picking position 0 shows the list was
        // reordered rather than kept in bond order.
        shadowOf(adapter).setBondedDevices(linkedSetOf(phones, car))
        SessionStore.get(app).setUserName("ann")
        val a = launch()
        a.view(R.string.car_bt_choose_btn).performClick()
        // The car-like name is listed first.
        dialog(R.string.car_bt_dialog_title).listView.performItemClick(null, 0, 0)
        assertEquals(car.address, CarLink.savedAddress(app))
        // Forget removes the saved address.
        a.view(R.string.car_bt_forget).performClick()
        assertNull(CarLink.savedAddress(app))
    }
}
