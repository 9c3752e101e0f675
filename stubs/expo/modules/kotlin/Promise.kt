// Stand-in for the Expo host's module API (expo-modules-core), which can't be built here.
package expo.modules.kotlin

// How an async function settles its call: with a value, or with an error code and message.
interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}
