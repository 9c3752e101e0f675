// Stand-in for the Expo host's module API (expo-modules-core), which can't be built here: the
// members that the module calls, and what a host reads to call its functions.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.Promise

// currentActivity is settable, since the real one follows the app's current activity.
class AppContext(var currentActivity: Activity?, val reactContext: Context?)

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

class ModuleDefinitionData(val name: String, val asyncFunctions: Map<String, (Promise) -> Unit>)

class ModuleDefinitionBuilder {
  private var name = ""
  private val asyncFunctions = LinkedHashMap<String, (Promise) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = body
  }

  fun build() = ModuleDefinitionData(name, asyncFunctions)
}

fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) =
  ModuleDefinitionBuilder().apply(block).build()
