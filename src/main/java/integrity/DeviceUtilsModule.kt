/*
 * Exposes three async calls to JavaScript through an Expo module: ending the process, building a
 * device identifier, and listing integrity findings as string codes. The identifier path polls on
 * the main looper until an activity exists, then reads ANDROID_ID. The integrity path runs
 * independent checks and appends one code for each check that fires. Most checks turn exceptions
 * into false, so a failing probe adds nothing. The installer, signature, ADB, root-path and tracer
 * checks run only when the app is not debuggable, while the memory-map and class-loading checks
 * always run.
 */
package integrity

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings

import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.File
import java.security.MessageDigest
import java.util.Locale

class DeviceUtilsModule : Module() {
  /**
   * Main-looper handler that resolveDeviceId uses to schedule its retries without blocking the
   * caller.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  override fun definition() = ModuleDefinition {
    Name("CpcpayUtils")

    AsyncFunction("exitApp") { promise: Promise ->
      promise.resolve(null)
      appContext.currentActivity?.finish()
      android.os.Process.killProcess(android.os.Process.myPid())
    }

    AsyncFunction("getDeviceId") { promise: Promise ->
      resolveDeviceId(promise)
    }

    AsyncFunction("isUntrustedDeviceAsync") { promise: Promise ->
      promise.resolve(collectThreats())
    }
  }

  private fun resolveDeviceId(promise: Promise, retryDelayMs: Long = 100L, retriesLeft: Int = 50) {
    // Retry on the main thread until an activity is available, for at most retriesLeft more tries
    // (five seconds by default), so that the promise settles even when no activity comes.
    val context = appContext.currentActivity ?: run {
      if (retriesLeft == 0) {
        promise.reject("ERR_NO_ACTIVITY", "No current activity to read the device id from", null)
      } else {
        mainHandler.postDelayed(
          { resolveDeviceId(promise, retryDelayMs, retriesLeft - 1) }, retryDelayMs
        )
      }
      return
    }

    // The id joins parts as "Android_", manufacturer, "_", device, "-", ANDROID_ID; for example,
    // maker "M", device "d1" and id "abc" give "Android_M_d1-abc".
    val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)!!
    promise.resolve("Android_${Build.MANUFACTURER}_${Build.DEVICE}-${androidId}")
  }

  /**
   * Returns a list of detected threat identifiers. An empty list means
   * the device looks clean.
   */
  private fun collectThreats(): List<String> {
    // Without a react context the result is an empty list, the same result as when no check fires.
    val context = appContext.reactContext ?: return emptyList()
    val threats = mutableListOf<String>()
    // When FLAG_DEBUGGABLE is set, the five checks below are skipped, so debuggable builds are not
    // flagged for them.
    val isDebugBuild = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    if (!isDebugBuild) {
      if (!isInstallerTrusted(context)) threats.add("untrusted-installer")
      verifySignature(context)?.let { threats.add(it) }
      if (isAdbEnabled(context)) threats.add("adb-enabled")
      if (isRootDetected()) threats.add("root-detected")
      if (isDebuggerAttached()) threats.add("debugger-attached")
    }
    if (isFridaDetected()) threats.add("frida-detected")
    if (isXposedPresent()) threats.add("xposed-detected")
    return threats
  }

  private fun isAdbEnabled(context: Context): Boolean {
    return runCatching {
      Settings.Global.getInt(context.contentResolver, Settings.Global.ADB_ENABLED, 0) == 1
    }.getOrDefault(false)
  }

  private fun isDebuggerAttached(): Boolean {
    return runCatching {
      File("/proc/self/status").useLines { lines ->
        val tracerLine = lines.firstOrNull { it.startsWith("TracerPid:") } ?: return@useLines false
        val tracerPid = tracerLine.substringAfter(':').trim().toIntOrNull() ?: return@useLines false
        tracerPid != 0
      }
    }.getOrDefault(false)
  }

  private fun isRootDetected(): Boolean {
    // any stops at the first path that exists; an exception on one path counts as that path being
    // absent.
    return ROOT_PATHS.any { path -> runCatching { File(path).exists() }.getOrDefault(false) }
  }

  private fun isInstallerTrusted(context: Context): Boolean {
    val packageName = context.packageName
    val pm = context.packageManager
    // From API 30 the install-source API is used, and the deprecated call before that; a null
    // installer is not in the set and so counts as untrusted.
    val installer = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      pm.getInstallSourceInfo(packageName).installingPackageName
    } else {
      @Suppress("DEPRECATION")
      pm.getInstallerPackageName(packageName)
    }
    return TRUSTED_INSTALLERS.contains(installer)
  }

  private fun isFridaDetected(): Boolean {
    return runCatching {
      val maps = File("/proc/self/maps")
      // An unreadable map yields false rather than a finding.
      if (!maps.canRead()) return@runCatching false
      // Each line of the process memory map is tested against every marker by substring.
      maps.useLines { lines ->
        lines.any { line -> FRIDA_MARKERS.any { line.contains(it) } }
      }
    }.getOrDefault(false)
  }

  private fun isXposedPresent(): Boolean {
    return runCatching {
      // Succeeds only if this class name resolves through the app's class loader.
      Class.forName("de.robv.android.xposed.XposedBridge")
      true
    }.getOrDefault(false)
  }

  /**
   * Returns null when no expected hashes are configured or one matches, "signature-unknown" when
   * no certificate hash can be read, and otherwise "signature-mismatch".
   */
  private fun verifySignature(context: Context): String? {
    val pm = context.packageManager
    val appInfo = runCatching {
      pm.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
    }.getOrNull() ?: return null

    val expectedRaw = appInfo.metaData?.getString(META_SIGNER_HASHES) ?: return null
    // Normalization example: " ab:cd , ,EF" becomes the set {"ABCD", "EF"}.
    val expected = expectedRaw.split(',')
      .map { it.trim().uppercase(Locale.ROOT).replace(":", "") }
      .filter { it.isNotEmpty() }
      .toSet()
    if (expected.isEmpty()) return null

    val actual = getSigningCertHashes(context)
    if (actual.isEmpty()) return "signature-unknown"
    // Actual hashes are uppercase and colon-joined, so stripping the colons puts them in the same
    // form as the expected set.
    val match = actual.any { expected.contains(it.replace(":", "")) }
    return if (match) null else "signature-mismatch"
  }

  private fun getSigningCertHashes(context: Context): List<String> {
    val pm = context.packageManager
    val raw: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
      // With multiple signers the current content signers are used; otherwise the full rotation
      // history is used, so any key in the lineage can match.
      info.signingInfo?.let { signingInfo ->
        if (signingInfo.hasMultipleSigners()) signingInfo.apkContentsSigners
        else signingInfo.signingCertificateHistory
      } ?: emptyArray()
    } else {
      @Suppress("DEPRECATION")
      val info = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
      info.signatures ?: emptyArray()
    }
    // One digest instance is reused for every certificate; digest() resets it after each call.
    val digest = MessageDigest.getInstance("SHA-256")
    return raw.map { sig ->
      digest.digest(sig.toByteArray()).joinToString(":") { byte -> "%02X".format(byte) }
    }
  }

  companion object {
    /**
     * Manifest meta-data key that verifySignature reads; its value holds comma-separated SHA-256
     * certificate hashes.
     */
    private const val META_SIGNER_HASHES = "com.cpc.cpcpay.utils.expected_signing_sha256"

    private val TRUSTED_INSTALLERS = setOf(
      "com.android.vending", // Google Play
      "com.google.android.feedback",
    )

    /**
     * Substrings that isFridaDetected searches for in each memory-map line.
     */
    private val FRIDA_MARKERS = listOf(
      "frida-agent",
      "frida-server",
      "frida-gadget",
      "gum-js-loop",
    )

    /**
     * Paths whose existence alone makes isRootDetected report true.
     */
    private val ROOT_PATHS = listOf(
      "/system/bin/su",
      "/system/xbin/su",
      "/sbin/su",
      "/system/sbin/su",
      "/vendor/bin/su",
      "/su/bin/su",
      "/system/bin/.ext/.su",
      "/system/app/Superuser.apk",
      "/data/adb/magisk",
      "/sbin/.magisk",
      "/data/adb/modules",
    )
  }
}
