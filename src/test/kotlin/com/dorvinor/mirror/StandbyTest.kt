/*
 * Checks how broadcasts become CaptureService starts and notices. Before each test, the car's
 * address is saved in lowercase and CaptureService's running and streamingNow flags are cleared.
 * Each test then sends a broadcast, idles the main looper and reads the next recorded service
 * start, where null means nothing started. A device token stored for the server in the
 * device-protected "live" prefs marks the phone as paired. When the car connects, a paired phone
 * starts standby and an unpaired one gets a sign-in notice. When it disconnects, the service is
 * stopped only while it runs with no live stream. Commands addressed to the app's package are
 * forwarded to CaptureService.
 */
package com.dorvinor.mirror

import android.Manifest
import android.app.NotificationManager
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import com.dorvinor.youtubesync.mirror.CaptureService
import com.dorvinor.youtubesync.mirror.CarNotice
import com.dorvinor.youtubesync.mirror.CommandReceiver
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

/** The car's Bluetooth standby (CarBluetoothReceiver, CarLink, CarNotice) and CommandReceiver. */
@RunWith(RobolectricTestRunner::class)
class StandbyTest {
    private val app = RuntimeEnvironment.getApplication()
    private val car = "AA:BB:CC:DD:EE:01"

    @Before fun setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The address is saved in lowercase while broadcasts carry the uppercase form, so a match
        // on this car shows the comparison ignores case.
        CarLink.save(app, car.lowercase(), "Model 3")
        // These flags are shared by the whole process, so each test resets them.
        CaptureService.running = false
        CaptureService.streamingNow = false
    }

    /**
     * Writes the token under the server's key in the same prefs that pairing uses, without running
     * pairing.
     */
    private fun pair() = app.createDeviceProtectedStorageContext().getSharedPreferences("live", Context.MODE_PRIVATE)
        .edit().putString("token:https://store-server.example", "device-token").commit()

    /**
     * The broadcast is delivered when the looper idles; nextStartedService removes the start it
     * returns, so each call sees only starts made since the last one.
     */
    private fun send(intent: Intent): Intent? {
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    /**
     * Builds an ACL broadcast carrying a BluetoothDevice for the address, the saved car unless
     * another is given.
     */
    private fun acl(action: String, address: String = car): Intent? = send(Intent(action)
        .putExtra(BluetoothDevice.EXTRA_DEVICE, app.getSystemService(BluetoothManager::class.java).adapter.getRemoteDevice(address)))

    /**
     * Reads each posted notification's title from its "android.title" extra.
     */
    private fun noticeTitles() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        .map { it.extras.getString("android.title") }

    @Test fun savedCarConnectingStartsStandby() {
        pair()
        val started = acl(BluetoothDevice.ACTION_ACL_CONNECTED)!!
        assertEquals(CaptureService::class.java.name, started.component!!.className)
        assertEquals("https://store-server.example", started.getStringExtra("server"))
        assertTrue(started.getBooleanExtra("mirror", false))
        // A paired start is silent: no notice is posted.
        assertTrue(noticeTitles().isEmpty())
    }

    @Test fun unpairedPhoneIsAskedToSignInAgainAndOtherDevicesAreIgnored() {
        // A device other than the saved car is ignored, with no start and no notice, even though
        // the phone is unpaired.
        assertNull(acl(BluetoothDevice.ACTION_ACL_CONNECTED, "AA:BB:CC:DD:EE:02"))
        assertTrue(noticeTitles().isEmpty())
        // The saved car on an unpaired phone starts nothing and posts only the sign-in notice.
        assertNull(acl(BluetoothDevice.ACTION_ACL_CONNECTED))
        assertEquals(listOf(app.getString(com.dorvinor.youtubesync.mirror.R.string.car_notice_signin_title)), noticeTitles())
    }

    @Test fun tappingTheStartRefusedNoticeOpensTheLauncherWhichStartsStandby() {
        pair()
        // startRefused posts one notice. Launching OnboardingActivity with that notice's saved tap
        // intent must start CaptureService and remove the notice.
        CarNotice.startRefused(app)
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        Robolectric.buildActivity(OnboardingActivity::class.java, shadowOf(notice.contentIntent).savedIntent).setup()
        assertEquals(CaptureService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        assertTrue(noticeTitles().isEmpty())
    }

    @Test fun carLeavingStopsTheServiceOrWaitsWhileStreaming() {
        // With running false, a disconnect has nothing to stop.
        assertNull(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED))
        CaptureService.running = true
        assertEquals(CaptureService.ACTION_STOP, acl(BluetoothDevice.ACTION_ACL_DISCONNECTED)!!.action)
        CaptureService.streamingNow = true
        // While streaming, a disconnect leaves the service running.
        assertNull(acl(BluetoothDevice.ACTION_ACL_DISCONNECTED))
    }

    @Test fun commandsAddressedToTheAppReachCaptureService() {
        // ACTION_PAIR reaches CaptureService with its code kept and mirror set to true, though the
        // broadcast carried no mirror extra.
        val pair = send(Intent(CaptureService.ACTION_PAIR).setPackage(app.packageName).putExtra("code", "123456"))!!
        assertEquals(CaptureService::class.java.name, pair.component!!.className)
        assertEquals("123456", pair.getStringExtra("code"))
        assertTrue(pair.getBooleanExtra("mirror", false))
        // An explicit mirror=false passes through unchanged.
        val start = send(Intent(CaptureService.LEGACY_ACTION_START).setPackage(app.packageName).putExtra("mirror", false))!!
        assertEquals(CaptureService.LEGACY_ACTION_START, start.action)
        assertEquals(false, start.getBooleanExtra("mirror", true))
        // ACTION_STOP handed straight to CommandReceiver starts no service.
        CommandReceiver().onReceive(app, Intent(CaptureService.ACTION_STOP))
        assertNull(shadowOf(app).nextStartedService)
    }
}
