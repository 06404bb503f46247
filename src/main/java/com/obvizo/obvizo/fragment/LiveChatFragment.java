/*
 * Keeps the room's chat list in memory and on screen. onCreate subscribes to EventBus, registers a
 * receiver for ImService.ACTION_IM_MESSAGE and asks ImService to join roomNum, so setRoomNum must
 * run before the fragment is created; onDestroy undoes the first two. Messages from both sources
 * go through add, which filters them, caps the list at MAX_MESSAGES and scrolls to the end. send
 * posts the user's line on EventBus for immediate display, then sends it over HTTP. The receiver
 * drops the host's copy of the user's own type "2" lines, so they are not listed twice.
 */
package com.obvizo.obvizo.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvizo.obvizo.R;
import com.obvizo.obvizo.application.MainApplication;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.model.LiveDetailsData;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.model.im.ImMessage;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.NetDisposableInterface;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.service.im.ImService;
import com.obvizo.obvizo.util.UserManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

/**
 * A live room's chat: joins the room through ImService and lists its chat lines, entries and notices
 * (ImMessage.getRoomText()); entries only while SP_OPEN_WELCOME_CHAT is on. The user's own lines show at
 * once (EventBus ImService.ACTION_SEND_MESSAGE); the input bar sends at most one line per 10 seconds.
 */
public class LiveChatFragment extends Fragment implements NetDisposableInterface {

    /**
     * Upper bound on kept messages; add drops the oldest first, so the list never grows beyond
     * this.
     */
    public static final int MAX_MESSAGES = 1000;

    /**
     * Used for the join in onCreate and by the receiver's room filter; changing it later does not
     * join again.
     */
    String roomNum;
    String anchorUuid;
    /**
     * Read once in onCreateView to show or hide the input bar.
     */
    boolean showInput;
    LiveDetailsData details;
    /**
     * Shared by add and the adapter. Both run on the main thread: EventBus delivers in MAIN mode,
     * and a receiver registered without a handler gets onReceive on the main thread.
     */
    final List<ImMessage> messages = new ArrayList<>();
    ListView listView;
    EditText chatInput;
    BaseAdapter adapter;
    MessageReceiver receiver;
    CompositeDisposable disposables = new CompositeDisposable();

    public void setRoomNum(String roomNum) {
        this.roomNum = roomNum;
    }

    public void setAnchorUuid(String anchorUuid) {
        this.anchorUuid = anchorUuid;
    }

    public void setShowInput(boolean showInput) {
        this.showInput = showInput;
    }

    public void setDetails(LiveDetailsData details) {
        this.details = details;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        receiver = new MessageReceiver();
        // Registered on the activity, so getActivity() must still be attached in onDestroy for the
        // unregister.
        getActivity().registerReceiver(receiver, new IntentFilter(ImService.ACTION_IM_MESSAGE));
        UserInfo user = UserManager.UserSession.getUser();
        // Joins with the user's im_id, or "0" when there is no user or no id.
        ImService.joinRoom(getActivity(), user == null || user.im_id == null ? "0" : user.im_id, roomNum);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_live_chat, container, false);
        listView = view.findViewById(R.id.lvChat);
        chatInput = view.findViewById(R.id.etChat);
        view.findViewById(R.id.llInput).setVisibility(showInput ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });
        adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return messages.size();
            }

            @Override
            public Object getItem(int position) {
                return messages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null)
                    convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_live_chat, parent, false);
                ((TextView) convertView).setText(messages.get(position).getRoomText());
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onDestroy() {
        // Undoes the EventBus and receiver registrations made in onCreate, then disposes the
        // pending requests.
        EventBus.getDefault().unregister(this);
        getActivity().unregisterReceiver(receiver);
        disposables.dispose();
        super.onDestroy();
    }

    public void scrollToBottom() {
        // Guards calls made before the view exists or while there are no messages.
        if (listView != null && !messages.isEmpty())
            listView.setSelection(messages.size() - 1);
    }

    void add(ImMessage message) {
        // Messages without room text are never listed.
        if (message.getRoomText() == null)
            return;
        // Type "1" messages are dropped when the SP_OPEN_WELCOME_CHAT preference is false; the
        // preference defaults to true.
        if ("1".equals(message.type) && !UserManager.SpHelper.getInstance().getBoolean("SP_OPEN_WELCOME_CHAT", true))
            return;
        messages.add(message);
        // Trims from the head: at 1001 messages the oldest is removed, leaving 1000.
        while (messages.size() > MAX_MESSAGES)
            messages.remove(0);
        // Before the view exists, messages still accumulate, and the adapter shows them once it is
        // created.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            scrollToBottom();
        }
    }

    /** The user's own line, shown before the chat host echoes it. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EvenbusMessage event) {
        if (ImService.ACTION_SEND_MESSAGE.equals(event.action))
            add((ImMessage) event.object);
    }

    public void send() {
        if (UserManager.UserSession.needLogin(getActivity()))
            return;
        // Trims the ends and collapses runs of \r or \n into one; for example, "hi\n\n\nthere "
        // becomes "hi\nthere".
        String content = chatInput.getText().toString().trim().replaceAll("\r+", "\r").replaceAll("\n+", "\n");
        if (content.length() == 0)
            return;
        // The last send time in milliseconds is kept in preferences, so the 10-second gap holds
        // across rooms and restarts. For example, a last send at 100000 and now at 105000 gives
        // 5000, which is less than 10000, so the send is refused.
        long lastTime = UserManager.SpHelper.getInstance().getLong("SP_SEND_CHAT_ROOM_TIME", 0L);
        if (System.currentTimeMillis() - lastTime < 10000L) {
            showToast("发言频率过快,两次发言时间间隔不少于10秒");
            return;
        }
        // Stamped before the request, so a request that fails still counts toward the gap.
        UserManager.SpHelper.getInstance().put("SP_SEND_CHAT_ROOM_TIME", System.currentTimeMillis()).commit();
        // Cleared only after the checks pass, so text that was refused stays in the input.
        chatInput.setText("");
        UserInfo user = UserManager.UserSession.getUser();
        ImMessage message = new ImMessage();
        message.type = "2";
        message.room = roomNum;
        message.content = content;
        message.uuid = user.uuid;
        message.nickname = user.nickname;
        message.head_pic = user.head_pic;
        message.time = System.currentTimeMillis() / 1000L;
        // Shown locally first through onEvent; the receiver later skips the host's copy by
        // matching type "2" and the user's uuid.
        EventBus.getDefault().post(new EvenbusMessage(ImService.ACTION_SEND_MESSAGE, message));
        // Both callbacks are empty, so a line already shown stays in the list even if the send
        // fails.
        HttpManage.request(HttpManage.createApi().comment_im(UrlConfig.getBaseUrl() + UrlConfig.IM_SEND_CHAT_PATH + user.uuid,
                roomNum, "2", content, null, null), this, true, new HttpManage.ResultListener<HashMap<String, Object>>() {
            @Override
            public void success(HashMap<String, Object> data) {
            }

            @Override
            public void error(int code, String msg) {
            }
        });
    }

    /**
     * Receives ImService broadcasts that carry a serialized ImMessage under the extra "message".
     */
    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            ImMessage message = (ImMessage) intent.getSerializableExtra("message");
            // A message with no room passes this check; one for a different room is ignored.
            if (message == null || (message.room != null && !message.room.equals(roomNum)))
                return;
            UserInfo user = UserManager.UserSession.getUser();
            // the user's own line is already shown
            if ("2".equals(message.type) && user != null && user.uuid != null && user.uuid.equals(message.uuid))
                return;
            add(message);
        }
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        return disposables;
    }

    @Override
    public void showToast(String msg) {
        Toast.makeText(MainApplication.appContext, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoginExpires() {
    }
}
