/*
 * Defines a custom chat message type carrying one text string. It travels as UTF-8 JSON with a
 * single content key: encode builds those bytes and the byte-array constructor reads them back,
 * while writeToParcel and the Parcel constructor carry the same string across Android parcels. The
 * tag registers it as app:hint and marks it as counted and persisted.
 */
package cn.com.jalrilia.chinesemedicine.rongim.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import io.rong.common.ParcelUtils;
import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义消息    提示消息
 */
@MessageTag(value = "app:hint", flag = MessageTag.ISCOUNTED | MessageTag.ISPERSISTED)
public class HintMessage extends MessageContent {

    private String content;

    public HintMessage(String content) {
        this.content = content;
    }

    @Override
    public byte[] encode() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("content", content);

        } catch (JSONException e) {
            Log.e("JSONException", e.getMessage());
        }
        try {
            return jsonObject.toString().getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * If the bytes don't parse as JSON or lack the content key, content stays null instead of the
     * constructor failing.
     */
    public HintMessage(byte[] data) {
        String jsonStr = null;
        try {
            jsonStr = new String(data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            if (jsonObject.has("content")) {
                content = jsonObject.optString("content");
            }
        } catch (JSONException e) {
            Log.e("TAG", e.getMessage());
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only content is written, so the Parcel constructor reads exactly one value back; any
        // added field has to be written and read in the same order in both places.
        ParcelUtils.writeToParcel(dest, content);
    }

    public static final Parcelable.Creator<HintMessage> CREATOR = new Parcelable.Creator<HintMessage>() {
        @Override
        public HintMessage createFromParcel(Parcel source) {
            return new HintMessage(source);
        }

        @Override
        public HintMessage[] newArray(int size) {
            return new HintMessage[size];
        }
    };

    public HintMessage(Parcel in) {
        content = ParcelUtils.readFromParcel(in);
    }

    public String getContent() {
        return content;
    }
}
