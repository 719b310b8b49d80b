/*
 * Hosts the Flutter engine. configureFlutterEngine adds four plugins and builds a
 * SecureWebViewBridge on the engine, and both the launching intent and each new intent go to
 * AppShortcutsPlugin.handleIntent.
 */
package com.lorrarel.exchange

import android.content.Intent
import android.os.Bundle
import app.bridge.AppShortcutsPlugin
import app.bridge.BadgePlugin
import app.bridge.PushTtsPlugin
import app.cpu.CpuMonitor
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import secure.webview.SecureWebViewBridge

class MainActivity : FlutterActivity() {
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        flutterEngine.plugins.add(AppShortcutsPlugin())
        flutterEngine.plugins.add(BadgePlugin())
        flutterEngine.plugins.add(PushTtsPlugin())
        flutterEngine.plugins.add(CpuMonitor())
        SecureWebViewBridge(flutterEngine)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppShortcutsPlugin.handleIntent(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent runs first, so later reads of intent return this one and not the intent that
        // launched the activity.
        setIntent(intent)
        AppShortcutsPlugin.handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, each time the activity comes back to the foreground.
        AppShortcutsPlugin.refreshPendingShortcuts(this)
    }
}
