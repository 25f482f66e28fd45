// Stand-in for Flutter's engine: it runs no Dart code, and only holds the messenger through which
// the Dart side's channel calls come in.
package io.flutter.embedding.engine

import io.flutter.plugin.common.BinaryMessenger

/**
 * Needs no Context here; Flutter's engine constructors all take one.
 */
class FlutterEngine {
    val dartExecutor = DartExecutor()

    class DartExecutor {
        val binaryMessenger = BinaryMessenger()
    }
}
