// Stand-in for RongCloud's IM SDK (an outside chat service): plain in-memory replacement, not the real library.
package io.rong.imlib.model;

import android.os.Parcelable;

public abstract class MessageContent implements Parcelable {

    public MessageContent() {
    }

    public abstract byte[] encode();
}
