// Stand-in for the Expo host's module API (expo-modules-core), which can't be built here.
package expo.modules.kotlin

// A fun interface, so a host can hand in a lambda.
fun interface Promise {
  fun resolve(value: Any?)
}
