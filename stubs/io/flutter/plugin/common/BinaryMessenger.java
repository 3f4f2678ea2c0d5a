// Stand-in for the Flutter embedding's BinaryMessenger: hands each call to the handler of its channel.
package io.flutter.plugin.common;

import java.util.HashMap;
import java.util.Map;

public class BinaryMessenger {
  final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();

  /**
   * Passes call objects, unlike Flutter's interface, which sends encoded bytes.
   */
  public void send(String channel, MethodCall call, MethodChannel.Result result) {
    MethodChannel.MethodCallHandler handler = handlers.get(channel);
    if (handler == null) {
      result.notImplemented();
      return;
    }
    handler.onMethodCall(call, result);
  }
}
