// Stand-in for Expo's Queues (expo-modules-core): where a function runs. MAIN is the main thread;
// DEFAULT runs on the calling thread here.
package expo.modules.kotlin.functions

enum class Queues { MAIN, DEFAULT }
