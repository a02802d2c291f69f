// Stand-in for RongCloud's IM SDK (an outside chat service): plain in-memory replacement, not the real library.
// Conversations live in memory per connected user; every callback is answered later on the main Looper.
// Test hook: receiveMessage(Message) puts an incoming (unread) message into its conversation; the sender's user info
// that its content carries names the sender from then on.
package io.rong.imkit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import io.rong.imkit.manager.IUnReadMessageObserver;
import io.rong.imkit.model.ProviderTag;
import io.rong.imkit.widget.provider.IContainerItemProvider;
import io.rong.imlib.IRongCallback;
import io.rong.imlib.MessageTag;
import io.rong.imlib.RongIMClient;
import io.rong.imlib.RongIMClient.ConnectionStatusListener.ConnectionStatus;
import io.rong.imlib.RongIMClient.ErrorCode;
import io.rong.imlib.model.CSCustomServiceInfo;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;
import io.rong.imlib.model.UserInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RongIM {

    private static final RongIM INSTANCE = new RongIM();
    private static final Pattern USER_ID = Pattern.compile("user_\\d+");

    private final List<Class<? extends MessageContent>> messageTypes = new ArrayList<>();
    private final Map<Class<?>, IContainerItemProvider.MessageProvider> templates = new LinkedHashMap<>();
    private final Map<String, Map<String, Conversation>> stores = new HashMap<>();
    private final Map<String, UserInfo> userInfos = new HashMap<>();
    private final Map<String, String> titles = new HashMap<>();
    private final List<Runnable> changeListeners = new ArrayList<>();
    private final Map<IUnReadMessageObserver, Conversation.ConversationType[]> unreadObservers = new LinkedHashMap<>();
    private RongIMClient.OnReceiveMessageListener receiveListener;
    private ConnectionStatus status = ConnectionStatus.DISCONNECTED;
    private String currentUserId;

    public static RongIM getInstance() {
        return INSTANCE;
    }

    /** A fresh process: the in-memory service starts empty and disconnected. */
    public static void init(Context context) {
        RongContext.init(context);
        RongExtensionManager.getInstance().reset();
        INSTANCE.messageTypes.clear();
        INSTANCE.templates.clear();
        INSTANCE.stores.clear();
        INSTANCE.userInfos.clear();
        INSTANCE.titles.clear();
        INSTANCE.changeListeners.clear();
        INSTANCE.unreadObservers.clear();
        INSTANCE.receiveListener = null;
        INSTANCE.status = ConnectionStatus.DISCONNECTED;
        INSTANCE.currentUserId = null;
    }

    /**
     * The app key is ignored in this stub; the real SDK uses it to identify the app to the
     * service.
     */
    public static void init(Context context, String appKey) {
        init(context);
    }

    public static RongIM connect(final String token, final RongIMClient.ConnectCallback callback) {
        INSTANCE.status = ConnectionStatus.CONNECTING;
        post(() -> {
            if (token == null || token.isEmpty()) {
                INSTANCE.status = ConnectionStatus.TOKEN_INCORRECT;
                INSTANCE.notifyChanged();
                callback.onTokenIncorrect();
                return;
            }
            // The real SDK has the server resolve the token to a user id; this stub takes a user_
            // followed by digits found in the token, or else builds one from the token's hash, so
            // any non-empty token connects.
            Matcher m = USER_ID.matcher(token);
            String userId = m.find() ? m.group() : "user_" + (token.hashCode() & 0x7fffffff);
            INSTANCE.currentUserId = userId;
            INSTANCE.status = ConnectionStatus.CONNECTED;
            if (!INSTANCE.stores.containsKey(userId)) {
                INSTANCE.stores.put(userId, new LinkedHashMap<>());
            }
            INSTANCE.notifyChanged();
            callback.onSuccess(userId);
        });
        return INSTANCE;
    }

    public static void registerMessageType(Class<? extends MessageContent> type) {
        INSTANCE.messageTypes.add(type);
    }

    public static void registerMessageTemplate(IContainerItemProvider.MessageProvider provider) {
        ProviderTag tag = provider.getClass().getAnnotation(ProviderTag.class);
        INSTANCE.templates.put(tag.messageContent(), provider);
    }

    public static void setOnReceiveMessageListener(RongIMClient.OnReceiveMessageListener listener) {
        INSTANCE.receiveListener = listener;
    }

    public void logout() {
        status = ConnectionStatus.DISCONNECTED;
        currentUserId = null;
        notifyChanged();
    }

    public ConnectionStatus getCurrentConnectionStatus() {
        return status;
    }

    public String getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserInfo(UserInfo userInfo) {
        refreshUserInfoCache(userInfo);
    }

    public void refreshUserInfoCache(UserInfo userInfo) {
        userInfos.put(userInfo.getUserId(), userInfo);
        notifyChanged();
    }

    public IContainerItemProvider.MessageProvider getMessageTemplate(Class<?> contentType) {
        return templates.get(contentType);
    }

    public List<Class<?>> getMessageTemplateTypes() {
        return new ArrayList<>(templates.keySet());
    }

    // ---- opening conversations ----

    public void startConversation(Context context, Conversation.ConversationType type, String targetId, String title) {
        titles.put(type.getName() + "/" + targetId, title);
        Uri uri = new Uri.Builder().scheme("rong").authority(context.getPackageName())
                .appendPath("conversation").appendPath(type.getName())
                .appendQueryParameter("targetId", targetId).appendQueryParameter("title", title).build();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName());
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void startPrivateChat(Context context, String userId, String title) {
        startConversation(context, Conversation.ConversationType.PRIVATE, userId, title);
    }

    public void startGroupChat(Context context, String groupId, String title) {
        startConversation(context, Conversation.ConversationType.GROUP, groupId, title);
    }

    public void startCustomerServiceChat(Context context, String kefuId, String title, CSCustomServiceInfo info) {
        startConversation(context, Conversation.ConversationType.CUSTOMER_SERVICE, kefuId, title);
    }

    // ---- messages ----

    public void sendMessage(final Message message, String pushContent, String pushData, final IRongCallback.ISendMessageCallback callback) {
        post(() -> {
            if (!store(message, true)) {
                callback.onError(message, ErrorCode.IPC_DISCONNECT);
                return;
            }
            // Nothing goes over the network here: the message counts as sent as soon as it is
            // stored locally, whereas the real SDK reports success only after the service accepts
            // it.
            callback.onAttached(message);
            message.setSentStatus(Message.SentStatus.SENT);
            callback.onSuccess(message);
            notifyChanged();
        });
    }

    public void sendImageMessage(final Message message, String pushContent, String pushData, final RongIMClient.SendImageMessageCallback callback) {
        post(() -> {
            if (!store(message, true)) {
                callback.onError(message, ErrorCode.IPC_DISCONNECT);
                return;
            }
            callback.onAttached(message);
            // Progress jumps straight to 100 in one callback here, whereas the real SDK reports
            // the image upload's progress step by step.
            callback.onProgress(message, 100);
            message.setSentStatus(Message.SentStatus.SENT);
            callback.onSuccess(message);
            notifyChanged();
        });
    }

    public void insertOutgoingMessage(Conversation.ConversationType type, String targetId, final Message.SentStatus sentStatus,
                                      MessageContent content, final RongIMClient.ResultCallback<Message> callback) {
        final Message message = Message.obtain(targetId, type, content);
        post(() -> {
            if (!store(message, true)) {
                callback.onError(ErrorCode.IPC_DISCONNECT);
                return;
            }
            message.setSentStatus(sentStatus);
            callback.onSuccess(message);
            notifyChanged();
        });
    }

    /** Stand-in test hook: an incoming message from targetId (or the given sender) arrives, unread unless shown. */
    public void receiveMessage(final Message message) {
        post(() -> {
            if (message.getSenderUserId() == null) {
                message.setSenderUserId(message.getTargetId());
            }
            message.setSentStatus(Message.SentStatus.RECEIVED);
            if (!store(message, false)) {
                return;
            }
            UserInfo sender = message.getContent().getUserInfo();
            if (sender != null) {
                userInfos.put(sender.getUserId(), sender);
            }
            notifyChanged();
            if (receiveListener != null) {
                receiveListener.onReceived(message, 0);
            }
        });
    }

    private boolean store(Message message, boolean outgoing) {
        Map<String, Conversation> store = currentUserId == null ? null : stores.get(currentUserId);
        if (store == null) {
            return false;
        }
        if (outgoing) {
            message.setSenderUserId(currentUserId);
        }
        MessageTag tag = message.getContent().getClass().getAnnotation(MessageTag.class);
        int flag = tag == null ? MessageTag.ISPERSISTED | MessageTag.ISCOUNTED : tag.flag();
        if ((flag & MessageTag.ISPERSISTED) == 0) {
            return true;
        }
        String key = message.getConversationType().getName() + "/" + message.getTargetId();
        Conversation conversation = store.get(key);
        if (conversation == null) {
            conversation = new Conversation(message.getConversationType(), message.getTargetId());
        }
        store.remove(key);
        store.put(key, conversation);
        conversation.getMessages().add(message);
        if (!outgoing && (flag & MessageTag.ISCOUNTED) != 0) {
            conversation.setUnreadMessageCount(conversation.getUnreadMessageCount() + 1);
        }
        return true;
    }

    public Conversation getConversation(Conversation.ConversationType type, String targetId) {
        Map<String, Conversation> store = currentUserId == null ? null : stores.get(currentUserId);
        Conversation conversation = store == null ? null : store.get(type.getName() + "/" + targetId);
        if (conversation != null) {
            UserInfo info = userInfos.get(targetId);
            String title = titles.get(type.getName() + "/" + targetId);
            conversation.setConversationTitle(info != null && info.getName() != null ? info.getName() : title != null ? title : targetId);
            conversation.setPortraitUrl(info == null || info.getPortraitUri() == null ? null : info.getPortraitUri().toString());
        }
        return conversation;
    }

    /** The conversations of the given types (all when none given), latest first. */
    public List<Conversation> getConversationList(Conversation.ConversationType... types) {
        List<Conversation> list = new ArrayList<>();
        Map<String, Conversation> store = currentUserId == null ? null : stores.get(currentUserId);
        if (store == null) {
            return list;
        }
        List<Conversation.ConversationType> wanted = Arrays.asList(types);
        for (Conversation c : store.values()) {
            if (wanted.isEmpty() || wanted.contains(c.getConversationType())) {
                list.add(getConversation(c.getConversationType(), c.getTargetId()));
            }
        }
        Collections.reverse(list);
        return list;
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId) {
        Conversation conversation = getConversation(type, targetId);
        if (conversation != null && conversation.getUnreadMessageCount() > 0) {
            conversation.setUnreadMessageCount(0);
            notifyChanged();
        }
    }

    private int countUnread(Conversation.ConversationType... types) {
        int count = 0;
        for (Conversation c : getConversationList(types)) {
            count += c.getUnreadMessageCount();
        }
        return count;
    }

    public void getUnreadCount(final Conversation.ConversationType type, final String targetId, final RongIMClient.ResultCallback<Integer> callback) {
        post(() -> {
            if (status != ConnectionStatus.CONNECTED) {
                callback.onError(ErrorCode.IPC_DISCONNECT);
                return;
            }
            Conversation conversation = getConversation(type, targetId);
            callback.onSuccess(conversation == null ? 0 : conversation.getUnreadMessageCount());
        });
    }

    public void getUnreadCount(final RongIMClient.ResultCallback<Integer> callback, final Conversation.ConversationType... types) {
        post(() -> {
            if (status != ConnectionStatus.CONNECTED) {
                callback.onError(ErrorCode.IPC_DISCONNECT);
                return;
            }
            callback.onSuccess(countUnread(types));
        });
    }

    // ---- listeners ----

    public void addUnReadMessageCountChangedObserver(final IUnReadMessageObserver observer, final Conversation.ConversationType... types) {
        unreadObservers.put(observer, types);
        post(() -> {
            if (unreadObservers.containsKey(observer)) {
                observer.onCountChanged(countUnread(types));
            }
        });
    }

    public void removeUnReadMessageCountChangedObserver(IUnReadMessageObserver observer) {
        unreadObservers.remove(observer);
    }

    /** Stand-in plumbing: the kit's fragments refresh through these after every change. */
    public void addChangeListener(Runnable listener) {
        changeListeners.add(listener);
    }

    public void removeChangeListener(Runnable listener) {
        changeListeners.remove(listener);
    }

    private void notifyChanged() {
        for (Runnable listener : new ArrayList<>(changeListeners)) {
            listener.run();
        }
        for (Map.Entry<IUnReadMessageObserver, Conversation.ConversationType[]> e : new ArrayList<>(unreadObservers.entrySet())) {
            e.getKey().onCountChanged(countUnread(e.getValue()));
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
