/*
 * Holds the state of a room's gift panel and sends gifts. onCreate starts loading the gift list;
 * on success the list is replaced and setGift(gift) is called again so that an override can
 * redraw. sendGift checks login and a chosen gift, then sends the request. On success it stores
 * the returned ticket count on the saved user, calls refreshTicket while the panel is attached,
 * and posts a gift ImMessage on EventBus. Requests are held in disposables through
 * NetDisposableInterface and disposed in onDestroy.
 */
package com.obvizo.obvizo.dialog;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import com.obvizo.obvizo.application.MainApplication;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.model.GiftInfo;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.model.im.ImMessage;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.NetDisposableInterface;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.service.im.ImService;
import com.obvizo.obvizo.util.UserManager;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The gift panel of a room: the gift list (UrlConfig.GIFT_LIST), the chosen gift, the user's tickets and
 * sending (HttpApi.sendGift). A sent gift updates the tickets and is played in the room through EventBus
 * ImService.ACTION_GIFT. Subclasses give the layout (landscape / portrait).
 */
public class GiftDialog extends DialogFragment implements NetDisposableInterface {

    public interface OnGiftClickListener {
        /** false keeps the dialog open and stops the tap */
        boolean onClick(View view);
    }

    public interface OnDismissListener {
        void onDismiss();
    }

    View rootView;
    /**
     * Replaced as a whole on each successful load; empty until the first response arrives.
     */
    List<GiftInfo> gifts = new ArrayList<>();
    /**
     * Null means no gift is chosen, and sendGift then refuses with a toast.
     */
    GiftInfo gift;
    String roomNum;
    OnGiftClickListener clickInterceptor;
    OnDismissListener dismissListener;
    CompositeDisposable disposables = new CompositeDisposable();

    /**
     * A ready-made listener, so a send button can be wired to sendGift without a wrapper of its
     * own.
     */
    View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            sendGift();
        }
    };

    public void setRoomNum(String roomNum) {
        this.roomNum = roomNum;
    }

    public void setOnGiftClickListener(OnGiftClickListener clickInterceptor) {
        this.clickInterceptor = clickInterceptor;
    }

    public void setOnDismissListener(OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loading starts before any view exists, so the list may arrive before or after the view
        // is built; the setGift call in the callback covers both orders.
        loadGifts();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Returns rootView as it stands; this class never assigns it, so it must hold the layout
        // by the time the view is created.
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Assumes a dialog window exists. The background is cleared and the window stretched, but
        // FLAG_DIM_BEHIND is left as the dialog set it.
        Window window = getDialog().getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    public void loadGifts() {
        HttpManage.request(HttpManage.createApi().getGiftList(UrlConfig.getBaseIP() + UrlConfig.GIFT_LIST), this, true,
                new HttpManage.ResultListener<List<GiftInfo>>() {
                    @Override
                    public void success(List<GiftInfo> list) {
                        gifts.clear();
                        gifts.addAll(list);
                        // Re-applies the current choice (null at first) so an override of setGift
                        // can redraw with the new list.
                        setGift(gift);
                    }

                    @Override
                    public void error(int code, String msg) {
                    }
                });
    }

    public void sendGift() {
        // When needLogin reports true, nothing is sent.
        if (UserManager.UserSession.needLogin(getActivity()))
            return;
        if (gift == null) {
            showToast("请选择礼物");
            return;
        }
        // Captured now, so changing the choice while the request is running does not alter what
        // the room message reports.
        final GiftInfo sent = gift;
        final UserInfo user = UserManager.UserSession.getUser();
        // Always one gift per send: the quantity argument is "1", the same as message.num below.
        HttpManage.request(HttpManage.createApi().sendGift(user.uuid, sent.id, roomNum, "1", null, null), this, true,
                new HttpManage.ResultListener<Map<String, String>>() {
                    @Override
                    public void success(Map<String, String> data) {
                        // When the response carries "ticket", it overwrites the saved user's
                        // count. A value that is not numeric makes parseInt throw
                        // NumberFormatException.
                        if (data != null && data.get("ticket") != null) {
                            user.ticket = Integer.parseInt(data.get("ticket"));
                            UserManager.UserSession.save();
                        }
                        // The response may arrive after the panel has closed. The view refresh is
                        // skipped then, but the saved count and the room message still go through.
                        if (isAdded())
                            refreshTicket();
                        ImMessage message = new ImMessage();
                        message.type = "6";
                        message.room = roomNum;
                        message.uuid = user.uuid;
                        message.nickname = user.nickname;
                        message.head_pic = user.head_pic;
                        message.gift_id = sent.id;
                        message.gift_url = sent.img;
                        message.title = sent.name;
                        message.num = "1";
                        // Seconds since the epoch, the same unit LiveChatFragment uses for its
                        // messages.
                        message.time = System.currentTimeMillis() / 1000;
                        // Posted on EventBus under ImService.ACTION_GIFT for any room code that
                        // subscribes. An error response posts nothing and shows nothing.
                        EventBus.getDefault().post(new EvenbusMessage(ImService.ACTION_GIFT, message));
                    }

                    @Override
                    public void error(int code, String msg) {
                    }
                });
    }

    /** Closes the panel; subclasses slide it out first. */
    public void dismissWithAnimation() {
    }

    /** Shows the user's tickets again. */
    public void refreshTicket() {
    }

    /** Chooses a gift (null for none) and shows the list again. */
    public void setGift(GiftInfo gift) {
        // Only stores the choice. The loadGifts callback calls this again after each load.
        this.gift = gift;
    }

    @Override
    public void onDestroy() {
        // Disposed before super.onDestroy, so pending request callbacks are dropped once the
        // fragment is destroyed.
        disposables.dispose();
        super.onDestroy();
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        return disposables;
    }

    @Override
    public void showToast(String msg) {
        // Uses the application context, so a toast can still be shown when the fragment is
        // detached.
        Toast.makeText(MainApplication.appContext, msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showLoginExpires() {
    }
}
