/*
 * Records the first camera into an MP4 by decoding each JPEG frame and redrawing it, with a logo
 * and three text lines, onto the MediaRecorder's input surface. startRecording starts the recorder
 * and then opens the camera on a background HandlerThread. Each frame reaches onImage through an
 * ImageReader, and drawFrame paints it with the latest strings from updateOverlayData.
 * stopRecording releases everything in order and then asks the media scanner to index the file.
 */
package com.example.qqk_plugin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

/** 录制摄像头视频，每帧叠加骑行水印，结束后交给相册 */
public class VideoRecorder {
  private static final String TAG = "VideoRecorder";
  private final Context context;
  private final Paint textPaint = new Paint();
  /**
   * Null means idle: startRecording returns at once while it is set and stopRecording while it is
   * not, so repeated starts or stops are ignored.
   */
  MediaRecorder recorder;
  /**
   * Volatile because onOpened sets it on the handler thread while release reads it on the caller's
   * thread.
   */
  volatile CameraDevice camera;
  private HandlerThread thread;
  private ImageReader reader;
  private File file;
  private Bitmap logo;
  private boolean portrait;
  private int width, height; // 横屏时的视频宽高
  /**
   * Written on the caller's thread and read per frame on the handler thread; each line is empty
   * until the first update.
   */
  private volatile String speed = "", altitude = "", distance = "";

  public VideoRecorder(Context context) {
    this.context = context;
    textPaint.setColor(Color.WHITE);
    textPaint.setTextSize(48);
  }

  public void startRecording(boolean isMicrophoneOff, boolean isVeryHigh, boolean isPortrait) {
    if (recorder != null) {
      return;
    }
    portrait = isPortrait;
    // For isVeryHigh 1920x1080 at 16 Mbit/s, otherwise 1280x720 at 8 Mbit/s; a portrait recorder
    // takes the pair swapped, such as 720x1280.
    width = isVeryHigh ? 1920 : 1280;
    height = isVeryHigh ? 1080 : 720;
    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
    dir.mkdirs();
    file = new File(dir, "qqk_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".mp4");
    thread = new HandlerThread(TAG);
    thread.start();
    recorder = new MediaRecorder();
    // MediaRecorder needs its sources before the output format and its encoders and sizes after
    // it, then prepare before start; a different order throws IllegalStateException.
    try {
      if (!isMicrophoneOff) {
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
      }
      recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
      recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
      recorder.setOutputFile(file.getAbsolutePath());
      recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
      if (!isMicrophoneOff) {
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
      }
      recorder.setVideoFrameRate(30);
      recorder.setVideoSize(portrait ? height : width, portrait ? width : height);
      recorder.setVideoEncodingBitRate(isVeryHigh ? 16_000_000 : 8_000_000);
      recorder.prepare();
      recorder.start();
      // The recorder is already running when the camera opens, so its surface is ready for the
      // first frame.
      openCamera(new Handler(thread.getLooper()));
    } catch (Exception e) {
      Log.e(TAG, "开始录制失败", e);
      // Any failure tears everything down and leaves recorder null, so a later start can retry.
      release();
    }
  }

  public void updateOverlayData(String speed, String altitude, String distance) {
    this.speed = speed;
    this.altitude = altitude;
    this.distance = distance;
  }

  public void stopRecording() {
    if (recorder == null) {
      return;
    }
    release();
    // Scanning comes after release because recorder.stop inside it finishes the MP4.
    MediaScannerConnection.scanFile(context, new String[] {file.getAbsolutePath()}, new String[] {"video/mp4"}, null);
  }

  private void openCamera(Handler handler) throws CameraAccessException {
    reader = ImageReader.newInstance(width, height, ImageFormat.JPEG, 2);
    reader.setOnImageAvailableListener(this::onImage, handler);
    CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
    // Opens the first listed camera; its callbacks and the frames all run on the one handler
    // thread.
    manager.openCamera(manager.getCameraIdList()[0], new CameraDevice.StateCallback() {
      @Override
      public void onOpened(CameraDevice device) {
        camera = device;
        try {
          CaptureRequest.Builder request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD);
          request.addTarget(reader.getSurface());
          device.createCaptureSession(Collections.singletonList(reader.getSurface()), new CameraCaptureSession.StateCallback() {
            @Override
            public void onConfigured(CameraCaptureSession session) {
              try {
                session.setRepeatingRequest(request.build(), null, handler);
              } catch (CameraAccessException e) {
                Log.e(TAG, "无法开始录制画面", e);
              }
            }

            @Override
            public void onConfigureFailed(CameraCaptureSession session) {
              Log.e(TAG, "相机会话配置失败");
            }
          }, handler);
        } catch (CameraAccessException e) {
          Log.e(TAG, "无法创建相机会话", e);
        }
      }

      @Override
      public void onDisconnected(CameraDevice device) {
        device.close();
      }

      @Override
      public void onError(CameraDevice device, int error) {
        Log.e(TAG, "相机错误: " + error);
        device.close();
      }
    }, handler);
  }

  // 解码相机的 JPEG 帧
  private void onImage(ImageReader imageReader) {
    // acquireLatestImage skips older frames and gives null when none is new; closing the image
    // frees its slot.
    try (Image image = imageReader.acquireLatestImage()) {
      if (image != null) {
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        Bitmap frame = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        drawFrame(frame);
        frame.recycle();
      }
    }
  }

  /** 画面铺满视频（竖屏转 90 度），再叠加 logo 和三行数据 */
  void drawFrame(Bitmap frame) {
    // Locks the whole surface; unlockCanvasAndPost at the end hands the frame to the encoder.
    Canvas canvas = recorder.getSurface().lockCanvas(null);
    canvas.save();
    if (portrait) {
      // Maps (x, y) to (height - y, x): at 1280x720 the corners (0,0) and (1280,720) land at
      // (720,0) and (0,1280), filling the portrait surface.
      canvas.translate(height, 0);
      canvas.rotate(90);
    }
    canvas.drawBitmap(frame, null, new Rect(0, 0, width, height), null);
    canvas.restore();
    if (logo == null) {
      logo = BitmapFactory.decodeResource(context.getResources(), R.mipmap.logo_text);
    }
    canvas.drawBitmap(logo, 40, 40, null);
    // With the logo's top at 40, an 80-pixel logo puts the three baselines at 180, 240 and 300.
    float y = 100 + logo.getHeight();
    for (String line : new String[] {speed, altitude, distance}) {
      canvas.drawText(line, 40, y, textPaint);
      y += 60;
    }
    recorder.getSurface().unlockCanvasAndPost(canvas);
  }

  // 关相机后等线程画完剩下的帧，再关 ImageReader 和录制器
  private void release() {
    if (camera != null) {
      camera.close();
    }
    // quitSafely lets queued frames finish and join waits for them, so no onImage is drawing when
    // the reader and recorder close.
    thread.quitSafely();
    try {
      thread.join();
      reader.close();
      recorder.stop();
    } catch (Exception e) {
      Log.e(TAG, "停止录制失败", e);
    }
    recorder.release();
    recorder = null;
    camera = null;
  }
}
