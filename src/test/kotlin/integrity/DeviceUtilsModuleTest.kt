/*
 * Tests the device utilities module on a Robolectric device by invoking its async functions
 * through the module definition. Each call settles a fake Promise that appends to a shared results
 * list, and each test asserts on that list. Every test first sets the device state it needs, such
 * as the Build fields, Settings values, the install source, the signing certificate or the
 * manifest metadata.
 */
package integrity

import android.app.Activity
import android.content.pm.ApplicationInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.AppContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowProcess
import java.time.Duration

// Each test calls the module's async functions by name through its definition, as the host does.
@RunWith(RobolectricTestRunner::class)
class DeviceUtilsModuleTest {
  private val app = RuntimeEnvironment.getApplication()
  private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  /**
   * Holds each resolved value, or each rejection's error code, in the order the calls settled.
   */
  private val results = mutableListOf<Any?>()

  /**
   * Builds a fresh module for each call. getValue throws if the module defines no function by that
   * name.
   */
  private fun call(function: String, appContext: AppContext = AppContext(activity, app)) {
    val module = DeviceUtilsModule().apply { this.appContext = appContext }
    module.definition().asyncFunctions.getValue(function).invoke(object : Promise {
      override fun resolve(value: Any?) { results.add(value) }
      override fun reject(code: String, message: String?, cause: Throwable?) { results.add(code) }
    })
  }

  /**
   * Sets both the installing and initiating package to the same name; null leaves no installer on
   * record.
   */
  private fun installedBy(installer: String?) =
    shadowOf(app.packageManager).setInstallSourceInfo(app.packageName, installer, installer)

  @Test
  fun getDeviceIdWaitsForAnActivityThenResolvesTheId() {
    ShadowBuild.setManufacturer("Acme")
    ShadowBuild.setDevice("falcon")
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "a1b2c3")
    val appContext = AppContext(null, app)
    call("getDeviceId", appContext)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
    // No activity after 300 ms leaves the call pending rather than rejected.
    assertEquals(emptyList<Any?>(), results)

    appContext.currentActivity = activity
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    // Once an activity exists, the ID is "Android_" + manufacturer + "_" + device + "-" +
    // ANDROID_ID: Acme, falcon and a1b2c3 give Android_Acme_falcon-a1b2c3.
    assertEquals(listOf("Android_Acme_falcon-a1b2c3"), results)
  }

  @Test
  fun isUntrustedDeviceAsyncReportsInstallerAndAdbOnReleaseBuildsWithAReactContext() {
    installedBy("com.android.vending")
    call("isUntrustedDeviceAsync")
    installedBy(null)
    Settings.Global.putInt(app.contentResolver, Settings.Global.ADB_ENABLED, 1)
    call("isUntrustedDeviceAsync")
    // ADB and the missing installer still hold here, so the empty list comes from the null
    // reactContext. Likewise, the debuggable flag alone gives the last empty list.
    call("isUntrustedDeviceAsync", AppContext(activity, null))
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    call("isUntrustedDeviceAsync")
    val clean = emptyList<String>()
    assertEquals(listOf(clean, listOf("untrusted-installer", "adb-enabled"), clean, clean), results)
  }

  @Test
  fun signatureRuleMatchesAnyConfiguredHashOfTheSigningCertificate() {
    installedBy("com.android.vending")
    val packageInfo = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
    fun expect(hashes: String) {
      packageInfo.applicationInfo!!.metaData =
        Bundle().apply { putString("com.cpc.cpcpay.utils.expected_signing_sha256", hashes) }
      call("isUntrustedDeviceAsync")
    }
    // The SHA-256 of the certificate bytes 01 02 03 04 05, in lower case with colons.
    val certHash =
      "74:f8:1f:e1:67:d9:9b:4c:b4:1d:6d:0c:cd:a8:22:78:ca:ee:9f:3e:2f:25:d5:e5:a3:93:6f:f3:dc:ec:60:d0"
    // With no signing info yet, the hash cannot be compared, giving signature-unknown.
    expect(certHash)
    packageInfo.signingInfo =
      SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("0102030405"))) }
    // Entries are trimmed, blank entries are skipped, and a match with any entry passes.
    expect(" ab:cd , $certHash ,")
    // No entry matches the certificate's hash, giving signature-mismatch.
    expect("ab:cd, ef01")
    assertEquals(listOf(listOf("signature-unknown"), emptyList(), listOf("signature-mismatch")), results)
  }

  @Test
  fun exitAppResolvesNullFinishesTheActivityAndKillsTheProcess() {
    call("exitApp")
    assertEquals(listOf(null), results)
    assertTrue(activity.isFinishing)
    // The test checks that exitApp resolved null, finished the activity and killed the current
    // process.
    assertTrue(ShadowProcess.wasKilled(Process.myPid()))
  }
}
