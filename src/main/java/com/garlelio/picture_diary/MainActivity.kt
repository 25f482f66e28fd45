/*
 * Starts the Flutter app and, once its engine is configured, attaches the video export channel
 * handler to it.
 */
package com.garlelio.picture_diary

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)

        VideoExportHandler.register(flutterEngine, this)
    }
}
