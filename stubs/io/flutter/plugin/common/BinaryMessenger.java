// Stand-in for the Flutter engine, which can't be had here. The messenger keeps each channel's
// handler, so that whoever plays the Dart side can call a method by channel name, and it records
// every method that the app invokes on Dart and hands it to the listener, if one is set.
package io.flutter.plugin.common;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BinaryMessenger {
    /** The Dart side: told of every method that the app invokes on a channel. */
    public interface Listener {
        void onInvoke(String channel, MethodCall call);
    }

    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    public final List<Map.Entry<String, MethodCall>> sentToDart = new ArrayList<>();
    public Listener listener;

    void setHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    /** Calls a method as Dart does; a channel without a handler answers notImplemented. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    void send(String channel, MethodCall call) {
        sentToDart.add(new AbstractMap.SimpleEntry<>(channel, call));
        if (listener != null) {
            listener.onInvoke(channel, call);
        }
    }
}
