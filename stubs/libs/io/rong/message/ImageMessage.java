// Stand-in for RongCloud's IM SDK (an outside chat service): plain in-memory replacement, not the real library.
package io.rong.message;

import android.net.Uri;
import android.os.Parcel;

import io.rong.imlib.MessageTag;
import io.rong.imlib.model.MessageContent;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

@MessageTag(value = "RC:ImgMsg", flag = MessageTag.ISPERSISTED | MessageTag.ISCOUNTED)
public class ImageMessage extends MessageContent {
    private Uri thumUri;
    private Uri localUri;

    public static ImageMessage obtain(Uri thumUri, Uri localUri) {
        ImageMessage message = new ImageMessage();
        message.thumUri = thumUri;
        message.localUri = localUri;
        return message;
    }

    public Uri getThumUri() {
        return thumUri;
    }

    public Uri getLocalUri() {
        return localUri;
    }

    /**
     * The real ImageMessage also encodes its thumbnail image and remote address; this one writes
     * only the two Uri strings.
     */
    @Override
    public byte[] encode() {
        JSONObject json = new JSONObject();
        try {
            json.put("thumUri", String.valueOf(thumUri));
            json.put("localUri", String.valueOf(localUri));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json.toString().getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(thumUri, flags);
        dest.writeParcelable(localUri, flags);
    }
}
