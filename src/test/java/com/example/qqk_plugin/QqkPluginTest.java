/*
 * Checks each channel method of the plugin through a fresh ExampleHost attached before every test,
 * so calls pass through the stub messenger as Dart's would. The assertions read back replies, the
 * ride notification, started activities and media scanner paths. They also read Robolectric's
 * shadows of the MediaRecorder and the surface canvas.
 */
package com.example.qqk_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.umeng.commonsdk.UMConfigure;

import java.io.File;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class QqkPluginTest {
  /**
   * JUnit makes a new instance per test, so each test gets its own host and plugin.
   */
  private final ExampleHost host = new ExampleHost();

  @Before
  public void attach() {
    host.attach();
  }

  @Test
  public void answersUntilDetachedAndRefusesUnknownMethods() {
    assertEquals("notImplemented", host.send("noSuchMethod", null));
    assertEquals(true, host.send("stopRideService", null));
    host.plugin.onDetachedFromEngine(host.binding);
    // After detaching, the same call answers notImplemented, so detaching must remove the channel
    // handler.
    assertEquals("notImplemented", host.send("stopRideService", null));
  }

  @Test
  public void getDeviceInfo() {
    Settings.Secure.putString(host.app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
    ShadowBuild.setBrand("Xiaomi");
    // The model and system version expected are the values the Robolectric build reports.
    assertEquals(Map.of("deviceId", "a1b2", "deviceBrand", "Xiaomi", "deviceModel", "robolectric", "systemVersion", "15"),
        host.send("getDeviceInfo", null));
  }

  @Test
  public void rideServiceShowsUpdatesAndStops() {
    host.send("startRideService", Map.of("title", "骑行中", "text", "0 km"));
    assertEquals("骑行中 / 0 km", host.notification());
    // The notification must come from startForeground, not only be posted.
    assertNotNull(shadowOf(host.ride.get()).getLastForegroundNotification());
    host.send("updateRideServiceNotification", Map.of("title", "骑行中", "text", "3 km"));
    assertEquals("骑行中 / 3 km", host.notification());
    host.send("stopRideService", null);
    assertNull(host.notification());
  }

  @Test
  public void partialUpdatesAndStickyRestartsKeepTheLastNotification() {
    host.send("startRideService", Map.of("title", "骑行中", "text", "1 km"));
    host.send("updateRideServiceNotification", Map.of("text", "2 km"));
    // An update missing the title is ignored, leaving the notification at 1 km.
    assertEquals("骑行中 / 1 km", host.notification());
    host.send("updateRideServiceNotification", Map.of("title", "骑行中", "text", "3 km"));
    host.ride.destroy();
    // A service built with no intent and started with a null intent imitates a sticky restart by
    // the system, which must show the last complete notification.
    RideForegroundService restarted = Robolectric.buildService(RideForegroundService.class).create().get();
    assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2));
    assertEquals("骑行中 / 3 km", host.notification());
  }

  @Test
  public void galleryOpensTheBrandsOwnAppOrGooglePhotos() {
    ShadowBuild.setBrand("Xiaomi");
    host.send("openGalleryByBrand", null);
    assertEquals("com.miui.gallery.activity.HomePageActivity",
        shadowOf(host.app).getNextStartedActivity().getComponent().getClassName());
    ShadowBuild.setBrand("Nokia");
    host.send("openGalleryByBrand", null);
    assertEquals("com.google.android.apps.photos", shadowOf(host.app).getNextStartedActivity().getComponent().getPackageName());
    // With unresolvable activities rejected, starting the gallery fails and the reply is false.
    shadowOf(host.app).checkActivities(true);
    assertEquals(false, host.send("openGalleryByBrand", null));
  }

  @Test
  public void apkInstallerOpensTheInstallerOrRefusesAnEmptyPath() throws Exception {
    File apk = new File(host.app.getCacheDir(), "app.apk");
    apk.createNewFile();
    host.send("apkInstaller", Map.of("path", apk.getPath()));
    Intent install = shadowOf(host.app).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, install.getAction());
    // The APK goes out as a FileProvider content URI rather than a file path, with read permission
    // granted on the intent.
    assertEquals("content://com.example.qqk_plugin.fileprovider/cache/app.apk", install.getDataString());
    assertEquals("application/vnd.android.package-archive", install.getType());
    assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
    assertEquals("error INVALID_PATH: APK path is null or empty", host.send("apkInstaller", Map.of("path", "")));
    // An empty path fails before any intent; a missing file fails as the install not starting.
    assertEquals("error INSTALL_FAILED: APK install did not start", host.send("apkInstaller", Map.of("path", "no.apk")));
  }

  @Test
  public void umengInit() {
    assertNull(host.send("umengInit", null));
    assertEquals("YOUR_UMENG_APPKEY", UMConfigure.sAppkey);
  }

  private VideoRecorder startRecording(boolean isMicrophoneOff, boolean isVeryHigh, boolean isPortrait) {
    host.send("startRecording", Map.of("isMicrophoneOff", isMicrophoneOff, "isVeryHigh", isVeryHigh, "isPortrait", isPortrait));
    // Read by reflection from the plugin's videoRecorder field.
    return ReflectionHelpers.getField(host.plugin, "videoRecorder");
  }

  @Test
  public void recordingOpensTheCameraAndHandsTheVideoToTheGallery() {
    VideoRecorder video = startRecording(false, false, false);
    assertNotNull(video.camera);
    ShadowMediaRecorder recorder = shadowOf(video.recorder);
    assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
    host.send("stopRecording", null);
    // The file handed to the scanner is the one the recorder wrote, as video/mp4.
    assertEquals(Set.of(recorder.getOutputPath()), ShadowMediaScannerConnection.getSavedPaths());
    assertEquals(Set.of("video/mp4"), ShadowMediaScannerConnection.getSavedMimeTypes());
  }

  // audio source (1: microphone), size, bit rate
  private String settings(VideoRecorder video) {
    ShadowMediaRecorder recorder = shadowOf(video.recorder);
    return recorder.getAudioSource() + " " + recorder.getVideoWidth() + "x" + recorder.getVideoHeight() + " " + recorder.getVideoEncodingBitRate();
  }

  @Test
  public void flagsReachTheRecorderSettings() {
    // Microphone on, standard quality, landscape: source 1, 1280x720 at 8 Mbit/s.
    assertEquals("1 1280x720 8000000", settings(startRecording(false, false, false)));
    // Stopping first matters, since startRecording returns at once while a recorder exists.
    host.send("stopRecording", null);
    // No microphone leaves the audio source unset at 0, very high gives 1920x1080 at 16 Mbit/s,
    // and portrait swaps it to 1080x1920.
    assertEquals("0 1080x1920 16000000", settings(startRecording(true, true, true)));
  }

  @Test
  public void framesCarryTheOverlayAndLogo() {
    VideoRecorder video = startRecording(false, false, true);
    host.send("updateOverlay", Map.of("speed", "25 km/h", "altitude", "120 m", "distance", "3.2 km"));
    // Draws one blank landscape frame directly instead of waiting for the camera.
    video.drawFrame(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888));
    ShadowCanvas canvas = shadowOf(video.recorder.getSurface().lockCanvas(null));
    // The logo resource shows in the canvas description, and the texts are drawn in the order
    // speed, altitude, distance.
    assertTrue(canvas.getDescription().contains("mipmap/logo_text"));
    assertEquals("25 km/h", canvas.getDrawnTextEvent(0).text);
    assertEquals("120 m", canvas.getDrawnTextEvent(1).text);
    assertEquals("3.2 km", canvas.getDrawnTextEvent(2).text);
  }
}
