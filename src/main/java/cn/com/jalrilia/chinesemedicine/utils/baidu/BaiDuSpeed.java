package cn.com.jalrilia.chinesemedicine.utils.baidu;

import android.content.Context;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.asr.SpeechConstant;

/**
 * Baidu speech recognition ("asr") for the voice panel. The listener gets "asr.ready", then
 * "asr.partial" with the JSON that RecogResult reads. Every call is safe after release().
 */
public class BaiDuSpeed {

    private EventManager asr;
    private EventListener listener;

    public BaiDuSpeed(Context context) {
        asr = EventManagerFactory.create(context, "asr");
    }

    public void setEventListener(EventListener listener) {
        if (asr == null) {
            return;
        }
        if (this.listener != null) {
            asr.unregisterListener(this.listener);
        }
        this.listener = listener;
        asr.registerListener(listener);
    }

    public void start() {
        // No end-point detection: recording lasts until stop(), the panel allows 60 s.
        send(SpeechConstant.ASR_START, "{\"accept-audio-volume\":false,\"vad.endpoint-timeout\":0}");
    }

    public void stop() {
        send(SpeechConstant.ASR_STOP, null);
    }

    public void cancel() {
        send(SpeechConstant.ASR_CANCEL, null);
    }

    public void release() {
        if (asr == null) {
            return;
        }
        cancel();
        if (listener != null) {
            asr.unregisterListener(listener);
        }
        asr = null;
        listener = null;
    }

    private void send(String name, String params) {
        if (asr != null) {
            asr.send(name, params, null, 0, 0);
        }
    }
}
