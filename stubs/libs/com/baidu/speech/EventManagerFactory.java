// Stand-in for the Baidu speech SDK: no microphone or cloud here; text handed to speak() is what the listening recogniser "hears".
package com.baidu.speech;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventManagerFactory {
    private static AsrManager listening;
    private static String pendingText;

    /**
     * The name is ignored and every manager is a recogniser; the Baidu SDK chooses the kind of
     * manager by this name, such as "asr" for recognition or "wp" for wake-up.
     */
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
        private final StringBuilder heard = new StringBuilder();
        private boolean longSpeech;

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
                    heard.setLength(0);
                    longSpeech = endpointTimeout(params) == 0;
                    emit("asr.ready", "{}");
                    if (pendingText != null) {
                        String text = pendingText;
                        pendingText = null;
                        hear(text);
                    }
                } else if ("asr.stop".equals(name) && listening == this) {
                    finish();
                } else if ("asr.cancel".equals(name) && listening == this) {
                    listening = null;
                    emit("asr.exit", "{}");
                }
            }
        }

        // "vad.endpoint-timeout": 0 is long-speech mode (listens until asr.stop); otherwise one utterance ends the session.
        private static int endpointTimeout(String params) {
            try {
                return params == null ? -1 : new JSONObject(params).optInt("vad.endpoint-timeout", -1);
            } catch (JSONException e) {
                return -1;
            }
        }

        private void hear(String text) {
            if (heard.length() == 0) {
                emit("asr.begin", "{}");
            }
            heard.append(text);
            emit("asr.partial", results("partial_result"));
            if (!longSpeech) {
                finish();
            }
        }

        private void finish() {
            listening = null;
            if (heard.length() > 0) {
                emit("asr.partial", results("final_result"));
                emit("asr.end", "{}");
                emit("asr.finish", "{\"error\":0,\"desc\":\"Speech Recognize success.\"," + results("final_result").substring(1));
            } else {
                emit("asr.end", "{}");
                emit("asr.finish", "{\"error\":7,\"sub_error\":7001,\"desc\":\"No recognition result match\"}");
            }
            emit("asr.exit", "{}");
        }

        private String results(String type) {
            String text = JSONObject.quote(heard.toString());
            return "{\"results_recognition\":[" + text + "],\"best_result\":" + text + ",\"result_type\":\"" + type + "\"}";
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
