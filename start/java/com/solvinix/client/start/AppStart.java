package com.solvinix.client.start;

import com.solvinix.client.start.Host.Reply;
import io.flutter.plugin.common.MethodCall;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README start: the app as Android starts it (the manifest's Application, then MainActivity),
 * with this class playing the Dart side. It reads the calls file named by -Dcalls (default
 * start/example-calls.json), a JSON array of
 * {"channel": ..., "method": ..., "arguments": ...} (a call; byte arrays written {"$bytes": "<base64>"})
 * and {"listen": "<event channel>"} (listen to an event channel), sends them in order and prints one
 * JSON line for each reply ({"channel", "method", then "reply", "error": {code, message, details},
 * "notImplemented", or "noReply" after Host.TIMEOUT_MS}), each event ({"event": channel, "value"}) and
 * each call that the app makes on the Dart side ({"invoke": channel, "method", "arguments"}). Relative
 * paths, in -Dcalls and in the calls, are taken from the project folder.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private int invokesShown;

    @Test
    public void start() throws Exception {
        String file = System.getProperty("calls", "start/example-calls.json");
        JSONArray calls = new JSONArray(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        Host.launch();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            if (call.has("listen")) {
                String channel = call.getString("listen");
                Host.dart().listenFromDart(channel, event -> print("event", channel, "value", event));
            } else {
                String channel = call.getString("channel");
                String method = call.getString("method");
                Reply reply = Host.call(channel, method, fromJson(call.opt("arguments")));
                if (!reply.done) print("channel", channel, "method", method, "noReply", true);
                else if (reply.notImplemented) print("channel", channel, "method", method, "notImplemented", true);
                else if (reply.code != null) print("channel", channel, "method", method, "error", errorOf(reply));
                else print("channel", channel, "method", method, "reply", reply.value);
            }
            printInvokes();
        }
        // Events that follow the last reply (a stop's Stopped, for one).
        Host.await(() -> false, 500);
        printInvokes();
    }

    private void printInvokes() {
        List<Map.Entry<String, MethodCall>> invoked = Host.dart().invoked;
        for (; invokesShown < invoked.size(); invokesShown++) {
            MethodCall call = invoked.get(invokesShown).getValue();
            print("invoke", invoked.get(invokesShown).getKey(), "method", call.method, "arguments", call.arguments);
        }
    }

    private static Map<String, Object> errorOf(Reply reply) {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("code", reply.code);
        error.put("message", reply.message);
        error.put("details", reply.details);
        return error;
    }

    /** Prints one JSON line of the given keys and values. */
    private static void print(Object... keysAndValues) {
        try {
            JSONObject line = new JSONObject();
            for (int i = 0; i < keysAndValues.length; i += 2) line.put((String) keysAndValues[i], toJson(keysAndValues[i + 1]));
            // Android's org.json writes "/" as "\/"; both read the same.
            System.out.println(line.toString().replace("\\/", "/"));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            if (object.length() == 1 && object.has("$bytes")) return Base64.getDecoder().decode(object.getString("$bytes"));
            Map<String, Object> map = new HashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) value).length(); i++) list.add(fromJson(((JSONArray) value).get(i)));
            return list;
        }
        return value == JSONObject.NULL ? null : value;
    }

    static Object toJson(Object value) throws JSONException {
        if (value == null) return JSONObject.NULL;
        if (value instanceof byte[]) return new JSONObject().put("$bytes", Base64.getEncoder().encodeToString((byte[]) value));
        if (value instanceof Map) {
            JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) object.put(String.valueOf(entry.getKey()), toJson(entry.getValue()));
            return object;
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) array.put(toJson(item));
            return array;
        }
        return JSONObject.wrap(value);
    }
}
