/*
 * Stands in for the Flutter engine under Robolectric. attach installs a fake back camera and
 * attaches the plugin. send delivers a channel call, runs any service it started or stopped, idles
 * every looper and returns what the Result callbacks recorded. The run test reads the file named
 * by -Dcalls, one call per line. For each call it prints the reply with the notification, started
 * activities and gallery scans that followed.
 */
package com.example.qqk_plugin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Looper;

import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** The example host in the Flutter engine's place: sends the calls of -Dcalls=FILE, prints what follows. */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost implements MethodChannel.Result {
  final Application app = RuntimeEnvironment.getApplication();
  final BinaryMessenger messenger = new BinaryMessenger();
  final FlutterPluginBinding binding = new FlutterPluginBinding(app, messenger);
  final QqkPlugin plugin = new QqkPlugin();
  ServiceController<RideForegroundService> ride;
  /**
   * Last answer from any Result callback; it is never cleared, so a call that does not answer
   * returns the previous reply.
   */
  private Object reply;

  // a phone with one back camera
  void attach() {
    CameraCharacteristics back = ShadowCameraCharacteristics.newCameraCharacteristics();
    shadowOf(back).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    // VideoRecorder opens the first listed camera, which is this lone camera.
    shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", back);
    plugin.onAttachedToEngine(binding);
  }

  // sends a call as Dart does, then runs the services it starts or stops
  Object send(String method, Object arguments) {
    // The channel name must match the plugin's, or the stub messenger answers notImplemented.
    messenger.send("com.famous.qqk/qqkChannel", new MethodCall(method, arguments), this);
    ShadowApplication android = shadowOf(app);
    // The first start creates the service; every start intent, the first included, is delivered
    // through onStartCommand to that one instance.
    for (Intent start; (start = android.getNextStartedService()) != null; ) {
      if (ride == null) {
        ride = Robolectric.buildService(RideForegroundService.class, start).create();
      }
      ride.withIntent(start).startCommand(0, 1);
    }
    // Starts run before the stop check, so a call that starts and stops leaves no service; only
    // one stop intent is read.
    if (android.getNextStoppedService() != null && ride != null) {
      ride.destroy();
      ride = null;
    }
    // Running pending work on all loopers lets callbacks posted to handler threads, such as the
    // camera's, finish before the reply is read.
    for (Looper looper : ShadowLooper.getAllLoopers()) {
      shadowOf(looper).idle();
    }
    return reply;
  }

  @Override
  public void success(Object result) {
    reply = result;
  }

  @Override
  public void error(String errorCode, String errorMessage, Object errorDetails) {
    reply = "error " + errorCode + ": " + errorMessage;
  }

  @Override
  public void notImplemented() {
    reply = "notImplemented";
  }

  String notification() {
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    Notification shown = shadowOf(manager).getNotification(RideForegroundService.NOTIFICATION_ID);
    // Null when nothing is shown, otherwise title and text such as "骑行中 / 3 km".
    return shown == null ? null
        : shown.extras.getCharSequence(Notification.EXTRA_TITLE) + " / " + shown.extras.getCharSequence(Notification.EXTRA_TEXT);
  }

  @Test
  public void run() throws Exception {
    ShadowBuild.setBrand(System.getProperty("brand", Build.BRAND));
    attach();
    for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      // Splits at the first space: "updateOverlay {"speed":"25 km/h"}" gives the method and a
      // JSONObject, while a bare "stopRecording" gives null arguments.
      String[] call = line.split(" ", 2);
      System.out.println(line + "\n  reply: " + send(call[0], call.length > 1 ? new JSONObject(call[1]) : null));
      System.out.println("  notification: " + notification());
      for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
        System.out.println("  activity: " + started.getAction() + " " + started.getComponent() + " "
            + started.getData() + " flags 0x" + Integer.toHexString(started.getFlags()));
      }
      for (String path : ShadowMediaScannerConnection.getSavedPaths()) {
        System.out.println("  gallery: " + path);
      }
      // Cleared so each line prints only its own scans.
      ShadowMediaScannerConnection.reset();
    }
  }
}
