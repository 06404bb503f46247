/*
 * Shows a chat room. readIntent picks the room, title and notice. initContent sets up the header
 * and starts two requests: one for past messages, which are put before any others in the list, and
 * one for the room's head count. The list adapter methods draw each ImMessage from the shared
 * messages list. Live traffic arrives from ImService as broadcasts: MessageReceiver, registered
 * from create to destroy, appends chat messages and updates the head count, and StatusReceiver,
 * registered only between start and stop, rejoins the room on each reconnect. A sent message is
 * added to the list at once and removed again if its request fails.
 */
package com.obvizo.obvizo.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseTitleListActivity2;
import com.obvizo.obvizo.model.ImConfig;
import com.obvizo.obvizo.model.im.ImMessage;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.service.im.ImService;
import com.obvizo.obvizo.util.DateUtil;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.util.UserManager;
import com.obvizo.obvizo.view.StatusBarHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 聊球
 */
public class ChatActivity extends BaseTitleListActivity2 {
    RelativeLayout noticeLayout;
    TextView noticeText;
    CheckBox onlyAnchorCheck;
    EditText chatInput;
    /**
     * Default room, replaced in readIntent; a start without a "roomnum" extra leaves this null.
     */
    String roomNum = "1000"; // 房间号
    String title = "一起聊球";    // 聊天标题
    /**
     * Banner text; when null, initContent leaves the notice layout in its default state.
     */
    String notice;

    /**
     * Backing list for getItemCount and getItemView, oldest first; MessageReceiver caps it at 1000
     * entries.
     */
    List<ImMessage> messages = new ArrayList<ImMessage>();
    MessageReceiver messageReceiver;
    StatusReceiver statusReceiver;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_chat;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            StatusBarHelper.setup(this);

        // The status receiver is only created here, because onStart registers it and onStop
        // unregisters it. The message receiver stays registered until onDestroy, so broadcasts
        // that arrive while the screen is hidden still reach the list.
        statusReceiver = new StatusReceiver();
        messageReceiver = new MessageReceiver();
        IntentFilter filter = new IntentFilter(ImService.ACTION_IM_MESSAGE);
        registerReceiver(messageReceiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(messageReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter(ImService.ACTION_STATUS);
        registerReceiver(statusReceiver, filter);
        // A logged-in user with a uuid joins with their im_id, and anyone else joins as "0". This
        // runs on every start, so coming back to the screen joins the room again.
        if (UserManager.UserSession.getUser() != null && UserManager.UserSession.getUser().uuid != null)
            ImService.joinRoom(this, UserManager.UserSession.getUser().im_id, roomNum);
        else
            ImService.joinRoom(this, "0", roomNum);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unregisterReceiver(statusReceiver);
    }

    @Override
    protected void initData() {
        super.initData();
    }

    @Override
    protected void initView() {
        super.initView();
        chatInput = findViewById(R.id.etChat);
        noticeLayout = findViewById(R.id.rlNotice);
        noticeText = findViewById(R.id.tvNoticeMessage);
        onlyAnchorCheck = findViewById(R.id.cbJustSeeAnchor);
    }

    @Override
    protected void readIntent(Intent intent) {
        super.readIntent(intent);
        roomNum = intent.getStringExtra("roomnum");
        String titleExtra = intent.getStringExtra("title");
        notice = intent.getStringExtra("notice");
        // Unlike roomNum, the title keeps its default when the extra is absent.
        title = titleExtra == null ? title : titleExtra;
    }

    @Override
    protected void initListener() {
        super.initListener();
        // This listener only shows a toast. MessageReceiver reads the check state to filter
        // incoming broadcasts, and messages already in the list stay.
        onlyAnchorCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                showToast(isChecked ? "已开启只看主播模式" : "已关闭只看主播模式");
            }
        });
    }

    @Override
    protected void initContent() {
        super.initContent();
        // The right-hand text starts at "0" and is overwritten later by loadRoomPeopleNum and by
        // type "3" broadcasts.
        setTitleAndRightText(title, 0, "0");
        Drawable drawable = getResources().getDrawable(R.mipmap.icon_people_num);
        // setCompoundDrawables draws nothing unless bounds are set, so the icon is given its
        // minimum width and height here.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        rightTextView.setCompoundDrawables(drawable, null, null, null);
        rightTextView.setCompoundDrawablePadding(DisplayUtil.dp2px(this, 5f));

        setDividerStyle(DisplayUtil.dp2px(this, 10f), getResources().getColor(R.color.bg));
        setListPadding(DisplayUtil.dp2px(this, 5f), DisplayUtil.dp2px(this, 10f));

        if (notice != null) {
            noticeLayout.setVisibility(View.VISIBLE);
            noticeText.setText(notice);
        }

        loadData();
        // The head count is fetched only once here; later values come from type "3" broadcasts.
        loadRoomPeopleNum();
    }

    /**
     * Entry point; readIntent reads the three extras back under the same keys.
     */
    public static void start(Context context, String roomNum, String title, String notice) {
        Intent intent = new Intent(context, ChatActivity.class);
        intent.putExtra("roomnum", roomNum);
        intent.putExtra("title", title);
        intent.putExtra("notice", notice);
        context.startActivity(intent);
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused when one is given. The child views are looked up again on every
        // call because no holder is kept.
        if (convertView == null)
            convertView = LayoutInflater.from(this).inflate(R.layout.item_activity_chat, null);
        SimpleDraweeView head = convertView.findViewById(R.id.ivHead);
        TextView date = convertView.findViewById(R.id.tvDate);
        TextView message = convertView.findViewById(R.id.tvMessage);
        TextView nickname = convertView.findViewById(R.id.tvNickname);
        TextView time = convertView.findViewById(R.id.tvTime);

        ImMessage msg = messages.get(position);
        head.setImageURI(msg.head_pic);
        message.setText(msg.content);
        nickname.setText(msg.nickname);
        // msg.time is in seconds (sendMessage divides currentTimeMillis by 1000), so appending
        // "000" turns it into a millisecond string: 5 becomes "5000". Messages from today show
        // only HH:mm, and older ones also show month and day.
        if (DateUtil.isSameDay("" + System.currentTimeMillis(), msg.time + "000")) {
            time.setText(DateUtil.format(msg.time + "000", "HH:mm"));
        } else {
            time.setText(DateUtil.format(msg.time + "000", "MM-dd HH:mm"));
        }
        // The own-message bubble is used when the message uuid equals the logged-in user's uuid.
        // With nobody logged in, every message gets the other-person bubble.
        if (UserManager.UserSession.getUser() != null && msg.uuid.equals(UserManager.UserSession.getUser().uuid)) {
            message.setBackgroundResource(R.drawable.image_chat_me_bg);
        } else {
            message.setBackgroundResource(R.drawable.image_chat_bg);
        }
        return convertView;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnSend) {
            String content = chatInput.getText().toString();
            // Blank or whitespace-only input is ignored and left in the field. Otherwise the field
            // is cleared before the text is sent as a type "2" message, the type MessageReceiver
            // adds to the list.
            if (content == null || "".equals(content.trim()))
                return;
            chatInput.setText("");
            sendMessage("2", content);
        } else if (v.getId() == R.id.ivClose) {
            // Closing the notice only hides it for this screen instance.
            noticeLayout.setVisibility(View.GONE);
        }
    }

    /**
     * net获取直播间房间人数并显示
     */
    public void loadRoomPeopleNum() {
        Log.e("ChatActivity", "netRoomPeopleNum");
        // The result is cast to a map keyed by room number, so this room's head count is looked up
        // with roomNum. A missing key passes null to setText, which shows empty text.
        HttpManage.request(HttpManage.createApi().getRoomPeopleNum("live", roomNum), ChatActivity.this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object r) {
                onRoomPeopleNum((Map<String, String>) r);
            }

            public void onRoomPeopleNum(Map<String, String> r) {
                Log.e("ChatActivity", "netRoomPeopleNum_success");
                String num = r.get(roomNum);
                rightTextView.setText(num);
            }

            @Override
            public void error(int code, String message) {
                Log.e("ChatActivity", "netRoomPeopleNum_error " + code);
            }
        });
    }

    @Override
    public void loadData() {
        // The history request takes no room argument. On success the whole history is inserted at
        // index 0, ahead of any live messages already received, and the list then jumps to the
        // newest entry. Errors are ignored and leave the list as it is.
        HttpManage.request(HttpManage.createApi().getChatHistorical(), ChatActivity.this, false, new HttpManage.ResultListener() {
            @Override
            public void success(Object r) {
                onHistoryLoaded((ImConfig) r);
            }

            @Override
            public void error(int code, String message) {
            }

            public void onHistoryLoaded(ImConfig config) {
                if (messages == null)
                    messages = new ArrayList<>();
                messages.addAll(0, config.history);
                notifyDataChanged();
                scrollToLatest();
            }
        });
    }

    /**
     * Does nothing when no user is logged in. The time is stored in seconds to match how
     * getItemView reads msg.time.
     */
    public void sendMessage(String type, String content) {
        if (UserManager.UserSession.getUser() == null)
            return;

        String uuid = UserManager.UserSession.getUser().uuid;
        ImMessage m = new ImMessage();
        m.type = type;
        m.content = content;
        m.uuid = uuid;
        m.time = System.currentTimeMillis() / 1000;
        m.head_pic = UserManager.UserSession.getUser().head_pic;
        m.nickname = UserManager.UserSession.getUser().nickname;

        // Shown at once, before the request returns, and taken back if it fails. MessageReceiver
        // skips type "2" messages with the user's own uuid, so the echo is not added again.
        messages.add(m);
        notifyDataChanged();
        scrollToLatest();

        // The sender's uuid goes into the path. Room, type and content go to comment_im as
        // arguments, with the two trailing arguments passed as null.
        String url = UrlConfig.getBaseUrl() + "v1/user/send/" + uuid;
        HttpManage.request(HttpManage.createApi().comment_im(url, roomNum, type, content, null, null), ChatActivity.this, true, new HttpManage.ResultListener() {
            @Override
            public void success(Object r) {
                onMessageSent((HashMap<String, Object>) r);
            }

            public void onMessageSent(HashMap<String, Object> result) {
            }

            @Override
            public void error(int code, String message) {
                // Not sent: the message shown at once is taken back; the request shows the error.
                messages.remove(m);
                notifyDataChanged();
            }
        });
    }

    public void scrollToLatest() {
        // Selecting the last index scrolls the list so the newest message is visible.
        listView.setSelection(messages.size() - 1);
    }

    /**
     * Tracks whether the last status broadcast was a drop, so that repeated broadcasts of the same
     * status don't refresh the list again.
     */
    boolean disconnected;

    class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Measured before the new message is added. The user counts as being at the bottom
            // when the last visible row is within the last three: with 50 messages, a last visible
            // position of 47 or more. Only then does the list follow new messages, so someone
            // reading older ones isn't pulled down.
            boolean bottom = listView.getLastVisiblePosition() >= messages.size() - 3;

            ImMessage msg = (ImMessage) intent.getSerializableExtra("message");
            if (msg != null) {
                if (messages == null)
                    messages = new ArrayList<>();
                // With only-anchor mode on, every non-anchor broadcast returns here, before its
                // type is looked at.
                if (msg.anchor == false && onlyAnchorCheck.isChecked())
                    return;
                // Type "2" is a chat message. The logged-in user's own type "2" messages are
                // skipped because sendMessage already added them. Type "3" carries the room head
                // count.
                if ("2".equals(msg.type)) {
                    if (UserManager.UserSession.getUser() != null && UserManager.UserSession.getUser().uuid != null) {
                        if (!UserManager.UserSession.getUser().uuid.equals(msg.uuid))
                            messages.add(msg);
                    } else
                        messages.add(msg);
                } else if ("3".equals(msg.type)) {
                    rightTextView.setText(msg.Count);
                }

                // Keeps at most 1000 messages by dropping the oldest: with 1001 entries, index 0
                // is removed.
                while (messages.size() > 1000) {
                    messages.remove(0);
                }
                notifyDataChanged();
                if (bottom)
                    scrollToLatest();
            }
        }
    }

    class StatusReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                int status = intent.getIntExtra("status", 0);
                // Every connected broadcast rejoins the room, with the same identity rule as
                // onStart.
                if (status == ImService.STATUS_CONNECTED) {
                    if (UserManager.UserSession.getUser() != null && UserManager.UserSession.getUser().uuid != null)
                        ImService.joinRoom(ChatActivity.this, UserManager.UserSession.getUser().im_id, roomNum);
                    else
                        ImService.joinRoom(ChatActivity.this, "0", roomNum);

                    // The list is refreshed only for the first connected broadcast after a drop.
                    if (disconnected) {
                        disconnected = false;
                        notifyDataChanged();
                        scrollToLatest();
                    }
                } else if (status == ImService.STATUS_DISCONNECTED) {
                    // Likewise, only the first disconnected broadcast refreshes the list; later
                    // ones just keep the flag set.
                    if (!disconnected) {
                        notifyDataChanged();
                        scrollToLatest();
                    }
                    disconnected = true;
                }
            }
        }
    }
}
