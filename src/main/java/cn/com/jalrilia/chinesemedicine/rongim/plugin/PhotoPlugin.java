/*
 * Adds a photo button to the Rong IM chat extension bar. Clicking it checks permission to read
 * storage, remembers the conversation type and target id, and opens the Daguerre picker for up to
 * six images under request code 101. When the picker returns, onActivityResult compresses the
 * chosen files with Luban and sends each compressed file as an image message to the remembered
 * conversation. After a send succeeds in a private conversation with a patient target,
 * sendWeChatMessage posts the same file to the server. onClick must run before onActivityResult,
 * because the result handling relies on the context and conversation fields that onClick sets.
 */
package cn.com.jalrilia.chinesemedicine.rongim.plugin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.widget.ImageView;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.base.GlideApp;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.libray.utils.ImageUtils;
import cn.com.jalrilia.libray.utils.LogUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.google.gson.reflect.TypeToken;
import com.jay.daguerre.Daguerre;
import com.jay.daguerre.provider.ImageLoader;
import com.lzy.okgo.model.HttpParams;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imkit.utilities.PermissionCheckUtil;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

import java.io.File;
import java.util.ArrayList;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

public class PhotoPlugin implements IPluginModule {
    /**
     * Activity of the fragment that was last clicked. onActivityResult uses it later for
     * compression and for building the thumbnail.
     */
    private Context mContext;
    /**
     * Conversation type and target id are set in onClick only after permission is granted, and are
     * read when the picker returns. This way the messages go to the conversation the picker was
     * opened from.
     */
    Conversation.ConversationType conversationType;
    String targetId;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_chat_photo);
    }

    @Override
    public String obtainTitle(Context context) {
        return "照片";
    }

    @Override
    public void onClick(Fragment currentFragment, RongExtension extension) {
        final String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        mContext = currentFragment.getActivity();
        // The picker opens only when requestPermissions returns true. Otherwise this click does
        // nothing further, and the conversation fields keep their previous values.
        if (PermissionCheckUtil.requestPermissions(currentFragment, permissions)) {
            conversationType = extension.getConversationType();
            targetId = extension.getTargetId();
            // Request code 101 must match the check in onActivityResult. Passing this plugin
            // routes the picker result back to it.
            extension.startActivityForPluginResult(Daguerre.with(currentFragment.getActivity())
                    .mimeType(Daguerre.MIME_TYPE_IMAGE)
                    .setImageLoader(new ImageLoader() {
                        @Override
                        public void loadImage(Context context, ImageView imageView, String url, boolean inPreview, boolean inAlbum) {
                            GlideApp.with(context).load(url).into(imageView);
                        }

                        @Override
                        public void loadPreviewImage(Context context, ImageView imageView, String url, boolean inAlbum, boolean isResize) {
                            GlideApp.with(context).load(url).into(imageView);
                        }

                        @Override
                        public void loadAlbumImage(Context context, ImageView imageView, String url) {
                            GlideApp.with(context).load(url).into(imageView);
                        }
                    })
                    .maxSelectable(6).getIntent(), 101, this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks and other request codes are ignored.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            ArrayList<String> pickedImages = Daguerre.obtainResultSet(data);
            Luban.with(mContext)
                    .load(pickedImages)                                   // 传人要压缩的图片列表
                    .ignoreBy(500)                                  // 忽略不压缩图片的大小
                    .setCompressListener(new OnCompressListener() { //设置回调
                        @Override
                        public void onStart() {
                        }

                        @Override
                        public void onSuccess(File file) {
                            // Luban calls this once for each compressed file, so every picked
                            // image becomes its own message. The compressed file serves both as
                            // the full image and as the source of the thumbnail.
                            Bitmap imageBit = ImageUtils.getBitmap(file, 250, 250);// 默认保存（发送）图片的缩略图是高会宽为250的大小。

                            // The first URI is the thumbnail written from the scaled bitmap. The
                            // second is the local compressed file to upload.
                            ImageMessage imageMessage = ImageMessage.obtain(ImageUtils.bitmap2uri(mContext, imageBit), Uri.fromFile(file));
                            Message message = Message.obtain(targetId, conversationType, imageMessage);
                            // The second and third arguments are the push content and the push
                            // data shown with the message.
                            RongIM.getInstance().sendImageMessage(message, "图片信息", "", new RongIMClient.SendImageMessageCallback() {
                                @Override
                                public void onAttached(Message message) {
                                }

                                @Override
                                public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                                    // A failed send is only logged. The user sees no notice, and
                                    // no server post follows.
                                    LogUtils.e("onError: " + message.toString() + " errorCode:" + errorCode);
                                }

                                @Override
                                public void onSuccess(Message message) {
                                    // Only private conversations whose target id contains
                                    // "patient" trigger the server post. Group chats and other
                                    // targets stop here.
                                    if (message.getTargetId().contains("patient") && message.getConversationType() == Conversation.ConversationType.PRIVATE) {//通知公众号
                                        sendWeChatMessage(message.getTargetId(), message.getSenderUserId(), "image", "", file);
                                    }
                                }

                                @Override
                                public void onProgress(Message message, int progress) {
                                }
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A compression failure shows a toast and sends nothing for that file.
                            ToastUtils.showShort(R.string.compress_error);
                        }
                    }).launch();    //启动压缩
        }
    }

    /**
     * Posts a message record to the server. Both ids must have the form prefix_number, because the
     * part after the first underscore is parsed as an int; for example "patient_42" gives 42. An
     * id without an underscore throws ArrayIndexOutOfBoundsException, and a non-numeric part
     * throws NumberFormatException, in both cases before any request is made.
     */
    private void sendWeChatMessage(String patientId, String userId, String type, String message, File material) {
        HttpParams params = new HttpParams();
        params.put("to_patient", Integer.parseInt(patientId.split("_")[1]));
        params.put("from_user", Integer.parseInt(userId.split("_")[1]));
        params.put("type", type);
        params.put("message", message);
        // The material file is optional; without it only the text fields are posted.
        if (material != null) {
            params.put("material", material);
        }
        // The request runs on the IO scheduler, and results are handled on the main thread so that
        // a toast can be shown.
        ServerApi.postData(new TypeToken<StdpResponse>() {
                }, Api.POST_WECHAT_MESSAGE
                , params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StdpResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                    }

                    @Override
                    public void onNext(StdpResponse stdpResponse) {
                        // Only a non-OK response code is shown to the user, using the server's own
                        // message text. Success is silent.
                        if (stdpResponse.code != Api.OK) {
                            ToastUtils.showShort(stdpResponse.message);
                        }
                    }

                    // Request errors are dropped without any feedback to the user.
                    @Override
                    public void onError(Throwable e) {

                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
