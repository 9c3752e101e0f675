package integrity

import android.app.Activity
import android.provider.Settings
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.AppContext
import expo.modules.kotlin.modules.Module
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

// The example host: does the Expo host's part for the modules that expo-module.config.json names,
// on the device that Robolectric plays. Started with `mvn -B -q test -Dtest=ExampleHost`.
@RunWith(RobolectricTestRunner::class)
class ExampleHost {
  @Test
  fun start() {
    val app = RuntimeEnvironment.getApplication()
    // Device state that a real phone has and Robolectric's lacks.
    Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "9774d56d682e549c")
    shadowOf(app.packageManager)
      .setInstallSourceInfo(app.packageName, "com.android.vending", "com.android.vending")
    val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    val modules = JSONObject(File("expo-module.config.json").readText())
      .getJSONObject("android").getJSONArray("modules")
    for (i in 0 until modules.length()) {
      val module = Class.forName(modules.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = AppContext(activity, app)
      val definition = module.definition()
      // exitApp goes last, since it finishes the activity and kills the process.
      for ((name, function) in definition.asyncFunctions.entries.sortedBy { it.key == "exitApp" }) {
        var result: Any? = null
        function(object : Promise {
          override fun resolve(value: Any?) { result = value }
          override fun reject(code: String, message: String?, cause: Throwable?) { result = code }
        })
        val finishing = if (name == "exitApp") " (activity finishing: ${activity.isFinishing})" else ""
        println("${definition.name}.$name -> $result$finishing")
      }
    }
  }
}
