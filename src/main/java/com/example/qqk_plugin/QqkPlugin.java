/*
 * Bridges the Flutter method channel "com.famous.qqk/qqkChannel" to native Android work: device
 * details, the ride foreground service, opening a gallery app, video recording, APK installation
 * and Umeng setup. onAttachedToEngine must run before any call arrives, because it fills the
 * context, channel and videoRecorder fields that onMethodCall relies on. onMethodCall picks a
 * branch by method name, reads the arguments from the MethodCall and replies exactly once through
 * Result. The ride-service calls carry title and text to RideForegroundService as Intent extras,
 * and the update call also writes them into that service's static fields.
 */
package com.example.qqk_plugin;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.umeng.commonsdk.UMConfigure;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin.FlutterPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.MethodChannel.MethodCallHandler;
import io.flutter.plugin.common.MethodChannel.Result;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/** QqkPlugin */
//创建这个类，用来搞安卓方面的事情
public class QqkPlugin implements FlutterPlugin, MethodCallHandler  {
  /// The MethodChannel that will the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private MethodChannel channel;
  /**
   * Application context from the binding, so starting services and activities here does not depend
   * on any particular Activity being alive.
   */
  private Context context;
  /**
   * Created once per engine attach; the start, overlay and stop branches all reach this same
   * instance.
   */
  private VideoRecorder videoRecorder;


  @Override
  public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
    context = flutterPluginBinding.getApplicationContext();
    // The name must match the one used on the Dart side exactly, or calls never reach this
    // handler.
    channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "com.famous.qqk/qqkChannel");
    // 初始化录制器
    videoRecorder = new VideoRecorder(context);
    //看看 Flutter 要调用什么，然后忙我们自己继续干活
    channel.setMethodCallHandler(this);
  }







  @Override
  public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
    // An if-else chain on the method name: the first match wins, and any unlisted name falls
    // through to notImplemented.
    if (call.method.equals("getDeviceInfo")) {
      Map<String, String> deviceInfo = new HashMap<>();
      // The device ID comes from the secure settings provider, while the other three values are
      // read from Build constants; every value in the map is a String.
      String deviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
      deviceInfo.put("deviceId", deviceId);
      deviceInfo.put("deviceBrand", Build.BRAND);
      deviceInfo.put("deviceModel", Build.MODEL);
      deviceInfo.put("systemVersion", Build.VERSION.RELEASE);

      result.success(deviceInfo);
    } else if (call.method.equals("startRideService")) {
      // 获取从 Dart 传来的标题和内容
      String title = call.argument("title");
      String text = call.argument("text");

      // Dart may omit title or text, leaving them null; onStartCommand then keeps the static
      // values, so the notification shows whatever was stored last.
      Intent intent = new Intent(context, RideForegroundService.class);
      intent.putExtra("title", title);
      intent.putExtra("text", text);

      // On API 26 and above this requires the service to call startForeground promptly, which it
      // does in onCreate.
      ContextCompat.startForegroundService(context, intent);
      result.success(true);
    }
    else if (call.method.equals("updateRideServiceNotification")) {
      // 从 Dart 获取更新后的数据
      String title = call.argument("title");
      String text = call.argument("text");

      // 1. 更新 Service 内部的静态变量
      RideForegroundService.currentTitle = title;
      RideForegroundService.currentText = text;

      // 2. 构造 Intent
      Intent intent = new Intent(context, RideForegroundService.class);
      intent.putExtra("title", title);
      intent.putExtra("text", text);

      // 3. 使用 startService 触发 onStartCommand 来更新通知
      context.startService(intent);

      result.success(true);
    }

    else if (call.method.equals("stopRideService")) {
      Intent intent = new Intent(context, RideForegroundService.class);
      // Stopping does not reset the static title and text, so a later start without extras shows
      // the last values.
      context.stopService(intent);
      result.success(true);
    }

    else if (call.method.equals("openGalleryByBrand")) {
      // Replies true if the brand's gallery activity was launched and false if the launch threw.
      result.success(openGalleryByBrand(context));
    }

    // 开始录制
    else if (call.method.equals("startRecording")) {
      // 接收 Flutter 传来的参数
      boolean isMicrophoneOff = call.argument("isMicrophoneOff");
      // All three flags are forwarded unchanged, and success is sent as soon as startRecording
      // returns.
      boolean isVeryHigh = call.argument("isVeryHigh");
      boolean isPortrait = call.argument("isPortrait");
      // 调用录制器的方法
      videoRecorder.startRecording(isMicrophoneOff, isVeryHigh, isPortrait);
      result.success(null); // 返回成功，不带数据
    }

    // 更新水印
    else if (call.method.equals("updateOverlay")) {
      String speed = call.argument("speed");
      String altitude = call.argument("altitude");
      String distance = call.argument("distance");
      // The three values stay strings from Dart and are passed on without parsing.
      videoRecorder.updateOverlayData(speed, altitude, distance);
      result.success(null);
    }

    // 停止录制
    else if (call.method.equals("stopRecording")) {
      videoRecorder.stopRecording();
      result.success(null);
    }

    else if (call.method.equals("apkInstaller")) {
      String path = call.argument("path");
      // A null or empty path is rejected with INVALID_PATH before the file system is touched; a
      // false result from installApk gives INSTALL_FAILED, so Dart can tell the two cases apart.
      if (path != null && !path.isEmpty()) {
        if (installApk(path)) {
          result.success(null);
        } else {
          result.error("INSTALL_FAILED", "APK install did not start", null);
        }
      } else {
        result.error("INVALID_PATH", "APK path is null or empty", null);
      }
    }

    else if (call.method.equals("umengInit")) {
      UMConfigure.preInit(context, "YOUR_UMENG_APPKEY", "Umeng");
      // Runs right after preInit on every umengInit call and reports the policy result as granted.
      UMConfigure.submitPolicyGrantResult(context, true);
      result.success(null);
    }

    else {
      result.notImplemented();
    }
  }


  /**
   * Opens the system installer for a local APK file through a content URI. A missing file or any
   * exception is logged and gives false.
   */
  private boolean installApk(String apkPath) {
    try {
      File file = new File(apkPath);
      if (!file.exists()) {
        Log.e("QqkPlugin", "APK 文件不存在: " + apkPath);
        return false;
      }

      Intent intent = new Intent(Intent.ACTION_VIEW);
      // NEW_TASK is needed because the context is an application context, not an Activity.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      // The authority is the package name plus ".fileprovider" and must match a provider declared
      // in the manifest; otherwise getUriForFile throws, and the catch returns false.
      Uri apkUri = FileProvider.getUriForFile(
              context,
              context.getPackageName() + ".fileprovider",
              file
      );
      // Without this grant the installer cannot read the content URI.
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
      context.startActivity(intent);
      // True only means the installer screen was launched, not that the installation finished.
      return true;
    } catch (Exception e) {
      Log.e("QqkPlugin", "安装失败", e);
      return false;
    }
  }

  @Override
  public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
    // Only the handler is cleared; context and videoRecorder keep their references.
    channel.setMethodCallHandler(null);
  }





  /// 根据不同品牌，一键直达手机自带相册
  public static boolean openGalleryByBrand(Context context) {
    // Lowercasing makes the match ignore case: a brand reported with any capitalization reaches
    // the same case label.
    String brand = Build.BRAND.toLowerCase();

    String packageName;
    String className;

    // Several labels share one target, and any brand without a label uses the default target.
    switch (brand) {
      case "xiaomi":
      case "redmi":
        packageName = "com.miui.gallery";
        className = "com.miui.gallery.activity.HomePageActivity";
        break;

      case "huawei":
      case "honor":
        packageName = "com.huawei.photos";
        className = "com.huawei.photos.MainActivity";
        break;

      case "samsung":
        packageName = "com.sec.android.gallery3d";
        className = "com.sec.android.gallery3d.app.GalleryActivity";
        break;

      case "oppo":
      case "oneplus":
      case "realme":
        packageName = "com.coloros.gallery3d";
        className = "com.oppo.gallery3d.activity.GalleryActivity";
        break;

      case "vivo":
      case "iqoo":
        packageName = "com.android.gallery3d";
        className = "com.android.gallery3d.app.GalleryActivity";
        break;

      default:
        // Pixel、原生、其他没识别到的
        packageName = "com.google.android.apps.photos";
        className = "com.google.android.apps.photos.home.HomeActivity";
        break;
    }

    try {
      Intent intent = new Intent(Intent.ACTION_MAIN);
      intent.addCategory(Intent.CATEGORY_LAUNCHER);
      // Targets an explicit component. If that activity is not installed, startActivity throws and
      // false is returned.
      intent.setClassName(packageName, className);
      // NEW_TASK is required because callers such as the plugin pass a non-Activity context.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }





}
