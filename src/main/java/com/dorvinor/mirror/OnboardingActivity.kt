/*
 * Runs the phone's setup screen in two steps. The account step checks the email and password,
 * registers if asked, signs in (showing the one-time code field when the server asks for it) and
 * loads the profile. The car step pairs the phone through CaptureService, takes a car link from a
 * scan or an intent, confirms it in a dialog and approves it, and lets the user pick a bonded
 * Bluetooth device. Every change of state redraws the single scrolling column through showStep,
 * which reads the pairing flags, the session and the saved car. A link that arrives before the
 * user is signed in and paired waits in deepLinkUrl, with deepLinkBusy set, until resumeLink can
 * hand it on.
 */
package com.dorvinor.mirror

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.InputType
import android.util.Patterns
import android.view.View
import android.widget.ScrollView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.dorvinor.youtubesync.mirror.CaptureService
import com.dorvinor.youtubesync.mirror.CarBluetooth
import com.dorvinor.youtubesync.mirror.CarNotice
import com.dorvinor.youtubesync.mirror.startFg

/**
 * The launcher: signs the user in (ACCOUNT), pairs the phone, approves the car's link and
 * picks the car's Bluetooth device (CAR).
 */
class OnboardingActivity : AppCompatActivity() {
    /**
     * onCreate shows ACCOUNT while no user name is stored and CAR otherwise; sign-in success moves
     * to CAR.
     */
    enum class Step { ACCOUNT, CAR }

    /**
     * A single shared instance; its stored user name is what signedIn tests.
     */
    val sessionStore: SessionStore by lazy { SessionStore.get(this) }
    private val api by lazy { ApiClient.get(this) }
    /**
     * Main-looper handler; the pairing poll runnable is first posted to it and is given it as
     * well.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * While true, showStep shows the pairing status and leaves out the connect or scan button.
     */
    var isPairingInProgress = false
    /**
     * Shown in info on each car-step redraw; pair() clears it when a new pairing starts.
     */
    var pairErrorMessage: String? = null
    /** A car link opened before the phone was signed in and paired; handled once it is. */
    var deepLinkUrl: String? = null
    /** True while a link waits or is looked up and approved: the scanner stays closed. */
    var deepLinkBusy = false

    /**
     * When true, submit registers first and then signs in with the same credentials.
     */
    private var registering = false
    private val column by lazy { ThemeHelper.centeredColumn(this) }
    private val info by lazy { ThemeHelper.label(this, "", 14f, ThemeHelper.ALERT) }
    /**
     * Lazy views are built once and re-added on each showStep, so typed text survives the redraw
     * when the user switches between register and sign-in.
     */
    private val email by lazy {
        ThemeHelper.field(this, getString(R.string.hint_email), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
    }
    private val password by lazy {
        ThemeHelper.field(this, getString(R.string.hint_password), InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
    }
    /**
     * Hidden until a login fails with needOtp; its text goes with every login and is empty until
     * the user fills it.
     */
    private val otp by lazy {
        ThemeHelper.field(this, getString(R.string.hint_otp), InputType.TYPE_CLASS_NUMBER).apply { visibility = View.GONE }
    }

    /**
     * Registered while the activity is constructed, as the Activity Result API requires. Only
     * RESULT_OK together with a SCAN_RESULT extra reaches handleScannedQr; anything else shows the
     * cancelled message.
     */
    private val scanner = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { r ->
        val text = r.data?.getStringExtra("SCAN_RESULT")
        if (r.resultCode == RESULT_OK && text != null) handleScannedQr(text) else say(R.string.error_qr_scanner_cancelled)
    }

    private val signedIn get() = sessionStore.getUserName() != null
    /**
     * The car step uses this to choose between the connect button and the scan button.
     */
    private val paired get() = CaptureService.isPaired(this, SERVER)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val pad = ThemeHelper.dp(this, 24)
        column.setPadding(pad, pad, pad, pad)
        val scroll = ScrollView(this).apply { setBackgroundColor(ThemeHelper.GROUND); addView(column) }
        ThemeHelper.applyInsets(scroll)
        setContentView(scroll)
        // The step is chosen first, so that a link in the launch intent can then be parked or
        // handled.
        showStep(if (signedIn) Step.CAR else Step.ACCOUNT)
        launched(intent)
        AppUpdate.onOpen(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current, and the new intent is then handled like a launch
        // intent.
        setIntent(intent)
        launched(intent)
    }

    private fun launched(intent: Intent?) {
        // The callback given to CarNotice starts car standby and shows an error when that returns
        // false.
        CarNotice.handleLaunch(this, intent) { if (!CarLink.startStandby(this)) say(R.string.standby_start_failed) }
        if (intent?.action == Intent.ACTION_VIEW && intent.data != null) {
            deepLinkUrl = intent.data.toString()
            // Set before resumeLink so that the scanner stays closed while the link waits for
            // sign-in and pairing.
            deepLinkBusy = true
            // Clearing the data stops a later launched call on the same intent from parking the
            // link again.
            intent.data = null
            resumeLink()
        }
    }

    /** Hands a waiting link on once the user is signed in and the phone paired. */
    private fun resumeLink() {
        val url = deepLinkUrl ?: return
        if (!signedIn || !paired) return
        deepLinkUrl = null
        // Cleared before the hand-off because handleScannedQr returns at once while deepLinkBusy
        // is true.
        deepLinkBusy = false
        handleScannedQr(url)
    }

    fun showStep(step: Step) {
        // Each call rebuilds the column from scratch and empties info, so a caller that wants a
        // message calls say afterwards, as linkFailed does.
        column.removeAllViews()
        info.text = ""
        if (step == Step.ACCOUNT) {
            add(ThemeHelper.label(this, getString(R.string.onboarding_account_title), 24f, bold = true))
            add(ThemeHelper.label(this, getString(R.string.onboarding_account_subtitle), color = ThemeHelper.MUTED))
            add(email, password, otp, info)
            add(ThemeHelper.button(this, getString(if (registering) R.string.btn_register else R.string.btn_sign_in)) { submit() })
            add(ThemeHelper.textLink(this, getString(if (registering) R.string.switch_to_sign_in else R.string.switch_to_register)) {
                // Flipping the mode and redrawing swaps the button and link texts.
                registering = !registering
                showStep(Step.ACCOUNT)
            })
            return
        }
        add(ThemeHelper.label(this, getString(R.string.onboarding_car_title), 24f, bold = true))
        add(ThemeHelper.label(this, getString(R.string.onboarding_car_subtitle), color = ThemeHelper.MUTED))
        // The first match wins: a pairing in progress outranks a stored car link, and a missing
        // pairing outranks the plain paired state.
        val status = when {
            isPairingInProgress -> R.string.car_status_pairing
            sessionStore.isCarLinked() -> R.string.car_status_linked
            !paired -> R.string.car_status_not_linked
            else -> R.string.car_status_paired
        }
        add(ThemeHelper.label(this, getString(status), color = ThemeHelper.SOFT), info)
        // Set after the reset at the top of showStep, so a pairing error stays visible across
        // redraws.
        info.text = pairErrorMessage.orEmpty()
        if (!isPairingInProgress) {
            add(if (paired) ThemeHelper.button(this, getString(R.string.btn_scan_qr)) { startScannerFlow() }
                else ThemeHelper.button(this, getString(R.string.btn_connect_car)) { pair() })
        }
        add(ThemeHelper.sectionTitle(this, getString(R.string.car_bt_label)))
        // The saved name is preferred, with the address used when no name was stored.
        val car = CarLink.savedName(this) ?: CarLink.savedAddress(this)
        add(ThemeHelper.label(this, if (car == null) getString(R.string.car_bt_not_chosen) else getString(R.string.car_bt_saved_car, car)))
        add(ThemeHelper.button(this, getString(R.string.car_bt_choose_btn), primary = false) { chooseCar() })
        // Forgetting redraws the step, so the saved-car line and this link disappear.
        if (car != null) add(ThemeHelper.textLink(this, getString(R.string.car_bt_forget)) { CarLink.forget(this); showStep(Step.CAR) })
    }

    private fun add(vararg views: View) = views.forEach { column.addView(it) }

    private fun say(text: Int) { info.text = getString(text) }

    // ---- account -------------------------------------------------------------------------

    private fun submit() {
        val user = email.text.toString().trim()
        val pass = password.text.toString()
        if (!Patterns.EMAIL_ADDRESS.matcher(user).matches()) return say(R.string.error_email_invalid)
        if (pass.length < 8) return say(R.string.error_password_too_short)
        // In register mode a successful registration switches back to sign-in mode before signing
        // in.
        if (!registering) return signIn(user, pass)
        api.register(user, pass) { r ->
            r.onSuccess { registering = false; signIn(user, pass) }
                .onFailure { say(accountError(it, R.string.error_register_failed)) }
        }
    }

    private fun signIn(user: String, pass: String) {
        api.login(user, pass, otp.text.toString()) { r ->
            r.onFailure {
                // A failure marked needOtp reveals the code field, and the next submit sends its
                // contents with the same email and password.
                if (it is ApiClient.ApiError && it.needOtp) {
                    otp.visibility = View.VISIBLE
                    say(R.string.error_otp_needed)
                } else say(accountError(it, R.string.error_login_failed))
            }.onSuccess {
                // The profile call stores the user, which is what marks the app as signed in.
                api.getMe { me ->
                    if (me.isFailure) return@getMe say(accountError(me.exceptionOrNull()!!, R.string.error_login_failed))
                    // resumeLink runs after the redraw; it still does nothing unless the phone is
                    // already paired.
                    showStep(Step.CAR)
                    resumeLink()
                }
            }
        }
    }

    /**
     * An IOException maps to the network message and a 401 to wrong credentials; every other error
     * uses the caller's fallback.
     */
    private fun accountError(t: Throwable, fallback: Int): Int = when {
        t is java.io.IOException -> R.string.error_network
        t is ApiClient.ApiError && t.status == 401 -> R.string.error_login_wrong
        else -> fallback
    }

    // ---- car pairing and link ------------------------------------------------------------

    private fun pair() {
        // The flag and the cleared error are drawn before the request, so the button stays hidden
        // while the pair code is fetched.
        isPairingInProgress = true
        pairErrorMessage = null
        showStep(Step.CAR)
        api.createPairCode { r ->
            r.onSuccess { code ->
                startFg(Intent(this, CaptureService::class.java).setAction(CaptureService.ACTION_PAIR)
                    .putExtra("code", code).putExtra("server", SERVER))
                // On success isPairingInProgress stays true here; the runnable receives the
                // activity, the start time and the main handler.
                handler.post(PairingPollRunnable(this, System.currentTimeMillis(), handler))
            }.onFailure {
                // On failure the flag drops and the message appears on the redraw that follows.
                isPairingInProgress = false
                pairErrorMessage = friendlyPairError(it)
                showStep(Step.CAR)
            }
        }
    }

    /**
     * A 401 means the session is no longer accepted; anything else counts as a pairing-service
     * error.
     */
    fun friendlyPairError(t: Throwable): String = getString(
        if (t is ApiClient.ApiError && t.status == 401) R.string.error_session_expired else R.string.error_pair_service
    )

    /** Asks a QR scanner app for the link the car shows. */
    fun startScannerFlow() {
        // No scan starts while a link is parked, being looked up or awaiting approval.
        if (deepLinkBusy) return
        say(R.string.car_status_opening_scanner)
        try {
            // The scan is handed to an external scanner app; when none is installed the launch
            // throws and an error is shown instead.
            scanner.launch(Intent("com.google.zxing.client.android.SCAN").putExtra("SCAN_MODE", "QR_CODE_MODE"))
        } catch (_: ActivityNotFoundException) {
            say(R.string.error_qr_scanner_failed)
        }
    }

    /** Looks up the car link in [text] (https://store-server.example/link/<token>), confirms and approves it. */
    fun handleScannedQr(text: String) {
        if (deepLinkBusy) return
        // Only text that starts with SERVER followed by /link/ is accepted, and the token is its
        // last path segment. So SERVER/link/abc gives abc. Any other text, or a null segment,
        // shows the invalid-QR message.
        val token = text.trim().takeIf { it.startsWith("$SERVER/link/") }?.let { Uri.parse(it).lastPathSegment }
            ?: return say(R.string.error_invalid_qr)
        // Set before the lookup so that a second scan or link cannot start a parallel approval.
        deepLinkBusy = true
        say(R.string.car_status_approving)
        api.getLink(token) { r ->
            val link = r.getOrElse { return@getLink linkFailed(linkError(it)) }
            // A link owned by a different account (compared ignoring case) is refused; an unowned
            // link goes ahead.
            if (link.owner != null && !link.owner.equals(link.you, true)) {
                return@getLink linkFailed(R.string.error_car_other_account)
            }
            // Not cancellable, so the flow leaves this dialog only through Continue or Cancel, and
            // both paths clear deepLinkBusy.
            val dialog = AlertDialog.Builder(this, R.style.FrunkDialog)
                .setTitle(R.string.dialog_confirm_car_title)
                .setMessage(getString(R.string.dialog_confirm_car_message, link.device.orEmpty(), link.you.orEmpty()))
                .setPositiveButton(R.string.btn_continue) { _, _ -> approve(token) }
                .setNegativeButton(R.string.btn_cancel) { _, _ -> deepLinkBusy = false; showStep(Step.CAR) }
                .setCancelable(false)
                .show()
            ThemeHelper.styleDialog(dialog)
        }
    }

    private fun approve(token: String) {
        api.approveLink(token) { r ->
            r.onSuccess { deepLinkBusy = false; showStep(Step.CAR) }.onFailure { linkFailed(linkError(it)) }
        }
    }

    private fun linkFailed(text: Int) {
        deepLinkBusy = false
        // The redraw comes first because showStep empties info; the text is set afterwards.
        showStep(Step.CAR)
        say(text)
    }

    /**
     * 409 maps to the other-account message and 404 to invalid QR; non-API errors and other codes
     * get the generic message.
     */
    private fun linkError(t: Throwable): Int = when ((t as? ApiClient.ApiError)?.status) {
        409 -> R.string.error_car_other_account
        404 -> R.string.error_invalid_qr
        else -> R.string.error_link_failed
    }

    // ---- the car's Bluetooth device ------------------------------------------------------

    private fun chooseCar() {
        // Without BLUETOOTH_CONNECT the permission is requested, and onRequestPermissionsResult
        // calls this again once it is granted.
        if (!CarBluetooth.hasPermission(this)) {
            return requestPermissions(arrayOf(Manifest.permission.BLUETOOTH_CONNECT), 1)
        }
        // Devices named like a car come first.
        val devices = CarBluetooth.bonded(this).sortedBy { !CarBluetooth.looksLikeCar(it) }
        if (devices.isEmpty()) return say(R.string.car_bt_none)
        // A device with a blank name is listed by its address. Index i matches devices because
        // both come from the same sorted list.
        val names = devices.map { CarBluetooth.nameOf(it).ifBlank { it.address } }.toTypedArray()
        val dialog = AlertDialog.Builder(this, R.style.FrunkDialog)
            .setTitle(R.string.car_bt_dialog_title)
            .setItems(names) { _, i ->
                CarLink.save(this, devices[i].address, CarBluetooth.nameOf(devices[i]).ifBlank { null })
                showStep(Step.CAR)
            }
            .setNegativeButton(R.string.btn_cancel, null)
            .show()
        ThemeHelper.styleDialog(dialog)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is read because one permission is requested; a denial or an empty
        // result from a cancelled request shows the permission message.
        if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) chooseCar() else say(R.string.car_bt_permission_needed)
    }

    private companion object {
        /**
         * The pairing server and the prefix that every accepted car link must start with.
         */
        const val SERVER = "https://store-server.example"
    }
}
