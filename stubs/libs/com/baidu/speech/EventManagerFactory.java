// Stand-in for the Baidu speech SDK: no microphone or cloud here; text handed to speak() is what the listening recogniser "hears".
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManagerFactory {
    private static AsrManager listening;
    private static String pendingText;

    public static EventManager create(Context context, String name) {
        return new AsrManager();
    }

    // The microphone's stand-in: heard by the recogniser now listening, else by the next one started.
    public static synchronized void speak(String text) {
        if (listening != null) {
            listening.hear(text);
        } else {
            pendingText = text;
        }
    }

    private static class AsrManager implements EventManager {
        private final List<EventListener> listeners = new CopyOnWriteArrayList<>();
        private final Handler main = new Handler(Looper.getMainLooper());

        @Override
        public void registerListener(EventListener listener) {
            listeners.add(listener);
        }

        @Override
        public void unregisterListener(EventListener listener) {
            listeners.remove(listener);
        }

        @Override
        public void send(String name, String params, byte[] data, int offset, int length) {
            synchronized (EventManagerFactory.class) {
                if ("asr.start".equals(name)) {
                    listening = this;
                    emit("asr.ready", "{}");
                    if (pendingText != null) {
                        String text = pendingText;
                        pendingText = null;
                        hear(text);
                    }
                } else if ("asr.stop".equals(name) && listening == this) {
                    listening = null;
                    emit("asr.end", "{}");
                    emit("asr.finish", "{\"error\":7,\"sub_error\":7001,\"desc\":\"No recognition result match\"}");
                    emit("asr.exit", "{}");
                } else if ("asr.cancel".equals(name) && listening == this) {
                    listening = null;
                    emit("asr.exit", "{}");
                }
            }
        }

        // One utterance: partial, then final result, then the session ends (short-speech mode).
        private void hear(String text) {
            listening = null;
            String results = "\"results_recognition\":[" + JSONObject.quote(text) + "],\"best_result\":" + JSONObject.quote(text);
            emit("asr.begin", "{}");
            emit("asr.partial", "{" + results + ",\"result_type\":\"partial_result\"}");
            emit("asr.partial", "{" + results + ",\"result_type\":\"final_result\"}");
            emit("asr.end", "{}");
            emit("asr.finish", "{" + results + ",\"result_type\":\"final_result\",\"error\":0,\"desc\":\"Speech Recognize success.\"}");
            emit("asr.exit", "{}");
        }

        private void emit(String name, String params) {
            main.post(() -> {
                for (EventListener listener : listeners) {
                    listener.onEvent(name, params, null, 0, 0);
                }
            });
        }
    }
}
