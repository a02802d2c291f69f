/*
 * Adds a camera button to the chat input bar: a tap opens the camera writing into a new JPEG, and
 * the returned photo is compressed, sent as a chat image and, in private chats with a patient
 * target, also posted to a server endpoint. onClick stores the context, conversation type, target
 * id and output file in fields that onActivityResult reads later, so a result is handled only
 * after onClick on the same instance. Both the chat message and the upload use the file the
 * compressor returns. Results arrive through callbacks from the compressor, the chat SDK and an
 * RxJava stream.
 */
package cn.com.jalrilia.chinesemedicine.rongim.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import cn.com.jalrilia.chinesemedicine.R;
import cn.com.jalrilia.chinesemedicine.constant.Api;
import cn.com.jalrilia.chinesemedicine.http.ServerApi;
import cn.com.jalrilia.chinesemedicine.http.model.StdpResponse;
import cn.com.jalrilia.libray.utils.ImageUtils;
import cn.com.jalrilia.libray.utils.IntentUtils;
import cn.com.jalrilia.libray.utils.LogUtils;
import cn.com.jalrilia.libray.utils.ToastUtils;

import com.google.gson.reflect.TypeToken;
import com.lzy.okgo.model.HttpParams;

import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.rong.imkit.RongExtension;
import io.rong.imkit.RongIM;
import io.rong.imkit.plugin.IPluginModule;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.message.ImageMessage;

import java.io.File;

import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Function:融云插件拍照
 *
 */
public class CameraPlugin implements IPluginModule {

    private Context mContext;
    private Conversation.ConversationType conversationType;
    private String targetId;
    /**
     * The File the camera writes into. The Uri passed to the camera is derived from it.
     */
    private File outputFile;

    @Override
    public Drawable obtainDrawable(Context context) {
        return ContextCompat.getDrawable(context, R.drawable.ic_chat_camera);
    }

    @Override
    public String obtainTitle(Context context) {
        return "相机";
    }

    @Override
    public void onClick(Fragment currentFragment, final RongExtension extension) {
        // The hosting activity becomes the context used for the file Uri and, later, for
        // compression and the thumbnail.
        this.mContext = currentFragment.getActivity();
        conversationType = extension.getConversationType();
        targetId = extension.getTargetId();

        // Photos go into a xiaozhi directory on external storage, created on first use.
        String path = Environment.getExternalStorageDirectory().toString() + "/xiaozhi";
        File fileDir = new File(path);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        // Each capture is named from the current millisecond time, so earlier photos are not
        // overwritten.
        outputFile = new File(fileDir, System.currentTimeMillis() + ".jpg");
        Uri uri = IntentUtils.getUriForFile(mContext, outputFile);
        Intent intent = IntentUtils.getCaptureIntent(uri);
        // Request code 100 is the same value onActivityResult checks; changing one without the
        // other drops every result.
        extension.startActivityForPluginResult(intent, 100, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.e("融云连接", "onActivityResult" + requestCode + "  " + resultCode);
        // A cancelled capture or any other request code is ignored.
        if (requestCode == 100 && resultCode == Activity.RESULT_OK) {
            // ignoreBy(500) is Luban's size threshold below which the file comes back
            // uncompressed; launch starts the work and reports through the listener.
            Luban.with(mContext)
                    .load(outputFile)
                    .ignoreBy(500)
                    .setCompressListener(new OnCompressListener() {
                        @Override
                        public void onStart() {

                        }

                        @Override
                        public void onSuccess(final File file) {
                            // The thumbnail bitmap is built with the 250 by 250 size arguments and
                            // given to ImageMessage together with the full file's Uri.
                            Bitmap thumbBmp = ImageUtils.getBitmap(file, 250, 250);

                            ImageMessage imageMessage = ImageMessage.obtain(ImageUtils.bitmap2uri(mContext, thumbBmp), Uri.fromFile(file));
                            io.rong.imlib.model.Message message = io.rong.imlib.model.Message.obtain(targetId, conversationType, imageMessage);

                            // The second and third arguments are the push text and empty push data
                            // for this message.
                            RongIM.getInstance().sendImageMessage(message, "图片信息", "", new RongIMClient.SendImageMessageCallback() {
                                @Override
                                public void onAttached(Message message) {

                                }

                                @Override
                                public void onError(Message message, RongIMClient.ErrorCode errorCode) {
                                    LogUtils.e("onError: " + message.toString() + " errorCode:" + errorCode);
                                }

                                @Override
                                public void onSuccess(Message message) {
                                    Log.e("融云连接", "success");
                                    // Only private conversations whose target id contains patient
                                    // are also sent to the server; group chats and other targets
                                    // stop after the chat send.
                                    if (message.getTargetId().contains("patient") && message.getConversationType() == Conversation.ConversationType.PRIVATE) {
                                        // Uploads the file captured from the compressor's
                                        // onSuccess, with the sender id taken from the sent
                                        // message.
                                        sendWeChatMessage(message.getTargetId(),
                                                message.getSenderUserId(),
                                                "image",
                                                "",
                                                file);
                                    }
                                }

                                @Override
                                public void onProgress(Message message, int progress) {

                                }
                            });
                        }

                        @Override
                        public void onError(Throwable e) {
                            // A compression failure only shows a toast; no chat message is sent.
                            ToastUtils.showShort(R.string.compress_error);
                        }
                    }).launch();
        }
    }

    /**
     * 发送留言到微信
     *
     * @param toTargetId  患者id
     * @param fromUserId  医生id
     * @param type        消息类型
     * @param messageText 文字消息
     * @param picPath     图片文件
     */
    private void sendWeChatMessage(String toTargetId, String fromUserId, String type, String messageText, File picPath) {
        HttpParams httpParams = new HttpParams();
        // Each id is the text between its first and second underscore, so patient_42 gives 42; an
        // id with no underscore throws ArrayIndexOutOfBoundsException and a non-numeric part
        // throws NumberFormatException.
        httpParams.put("to_patient", Integer.parseInt(toTargetId.split("_")[1]));
        httpParams.put("from_user", Integer.parseInt(fromUserId.split("_")[1]));
        httpParams.put("type", type);
        httpParams.put("message", messageText);

        // With a null file the request carries only the text fields; the one caller here always
        // passes the image with empty message text.
        if (picPath != null) {
            httpParams.put("material", picPath);

        }
        // The request runs on the IO scheduler and its result is delivered on the main thread,
        // where the toast can be shown.
        ServerApi.postData(new TypeToken<StdpResponse>() {
        }, Api.POST_WECHAT_MESSAGE, httpParams)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<StdpResponse>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(StdpResponse response) {
                        Log.i("融云连接", "onNext");
                        // A reply whose code is not Api.OK shows the server's message; transport
                        // errors are only logged, and the chat image stays sent either way.
                        if (response.code != Api.OK) {
                            ToastUtils.showShort(response.message);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        Log.i("融云连接", "onError" + e.toString());
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }
}
