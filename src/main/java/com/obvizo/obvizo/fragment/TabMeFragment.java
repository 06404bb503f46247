/*
 * Drives the "me" tab. On each resume or re-show it rebuilds the list of function rows, then fills
 * the header either from the logged-in user in UserSession or with guest placeholders. refreshUser
 * is the single entry point: it calls buildFunctions before showLoginUser or showGuestUser, and
 * both of those end by rebuilding the row views from that list. requestUserInfo and signIn reach
 * the server through HttpManage, write their results back into UserSession and redraw through the
 * same methods. Appointment counts arrive both from AppointmentCounter's listener and from
 * EventBus messages, which are registered for the fragment's whole lifetime.
 */
package com.obvizo.obvizo.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.activity.LiveDetailsActivity;
import com.obvizo.obvizo.activity.MainActivity;
import com.obvizo.obvizo.activity.WebActivity;
import com.obvizo.obvizo.activity.user.AppointmentActivity;
import com.obvizo.obvizo.activity.user.HistoryActivity;
import com.obvizo.obvizo.activity.user.LoginActivity;
import com.obvizo.obvizo.activity.user.MyDataActivity;
import com.obvizo.obvizo.activity.user.SystemSetupActivity;
import com.obvizo.obvizo.activity.user.TicketDetailsActivity;
import com.obvizo.obvizo.appointment.AppointmentCounter;
import com.obvizo.obvizo.base.BaseFragmnet;
import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.model.UserInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.service.PipService;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.util.NumberFormatUtil;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.util.UserManager.UserSession;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class TabMeFragment extends BaseFragmnet {

    //用户信息布局
    View userInfoLayout;
    //用户头像
    SimpleDraweeView avatarView;
    //用户姓名
    TextView nameView;
    //用户UID
    TextView uidView;
    //关注数量
    TextView followNumView;
    //预约数量
    TextView appointmentNumView;
    //奖券数量
    TextView ticketNumView;
    //经验数量
    TextView experienceNumView;
    //等级
    SimpleDraweeView levelView;
    //性别
    CheckBox sexCheckBox;
    //功能块容器
    LinearLayout functionContainer;
    //预约
    View appointmentLayout;
    //关注
    View followLayout;
    //奖券
    View ticketLayout;
    //经验值
    View experienceLayout;
    //签到
    ImageButton signButton;
    /**
     * Shown and hidden together with signButton, so it is visible only for a logged-in user.
     */
    View signWord;
    //PIP
    Switch pipSwitch;

    /**
     * Rows for the function container, rebuilt from scratch by buildFunctions on every
     * refreshUser; refreshFunctionViews iterates it, so it must be built before either show method
     * runs.
     */
    List<UserFunction> functions;
    //预约计数器
    AppointmentCounter appointmentCounter;

    @Override
    public void initView(View view) {
        userInfoLayout = view.findViewById(R.id.rlUserInfo);
        avatarView = view.findViewById(R.id.ivUserHead);
        nameView = view.findViewById(R.id.tvUserName);
        uidView = view.findViewById(R.id.tvUserId);
        followNumView = view.findViewById(R.id.tvFollowNum);
        appointmentNumView = view.findViewById(R.id.tvAppointmentNum);
        ticketNumView = view.findViewById(R.id.tvTicketNum);
        experienceNumView = view.findViewById(R.id.tvExperienceNum);
        levelView = view.findViewById(R.id.ivLevel);
        sexCheckBox = view.findViewById(R.id.cbSex);
        functionContainer = view.findViewById(R.id.llFunction);
        appointmentLayout = view.findViewById(R.id.llAppointment);
        followLayout = view.findViewById(R.id.llFollow);
        ticketLayout = view.findViewById(R.id.llTicket);
        experienceLayout = view.findViewById(R.id.llExperience);
        signButton = view.findViewById(R.id.ibtnSign);
        signWord = view.findViewById(R.id.tvSign);
        pipSwitch = view.findViewById(R.id.switchPip);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered in onCreate and released in onDestroy, so Evenbus can run at any point in the
        // fragment's life, not only while the tab is visible.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        // Unregistering before super.onDestroy stops appointment events from reaching a fragment
        // that is being torn down.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_tab_me;
    }

    @Override
    public void setupViews(View view) {
    }

    @Override
    public void initData() {
        // The counter must exist before initListener sets its count listener and before
        // showLoginUser asks it for a count.
        appointmentCounter = new AppointmentCounter();
    }

    @Override
    public void initListener() {
        super.initListener();

        //pip画中画功能
        pipSwitch.setChecked(SpHelper.getInstance().getBoolean("SP_IS_PIP", false));
        pipSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SpHelper.getInstance().putBoolean("SP_IS_PIP", isChecked).apply();
                // Only switching off has side effects: it stops PipService and finishes any
                // LiveDetailsActivity on the activity stack. Switching on only stores the flag.
                if (!isChecked) {
                    PipService.stop(getActivity(), true);
                    activityStack.finishActivity(LiveDetailsActivity.class.getName());
                }
            }
        });
        //预约
        appointmentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A true result from needLogin ends the click without opening the appointment
                // list.
                if (needLogin()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), AppointmentActivity.class);
                startActivity(intent);
            }
        });
        //关注
        followLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No login check here; tapping the follow count asks MainActivity, by broadcast,
                // to switch to tab index 3.
                MainActivity.sendSwitchTabBroadcast(getActivity(), 3);
            }
        });
        //奖券
        ticketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needLogin()) {
                    return;
                }
                Intent intent = new Intent(getActivity(), TicketDetailsActivity.class);
                startActivity(intent);
            }
        });
        //等级
        experienceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses UserSession.needLogin rather than the fragment's needLogin, then opens the
                // rank page in WebActivity with the user's uuid appended to UrlConfig.MY_RANK, the
                // same target as the "我的等级" row.
                if (UserSession.needLogin(getActivity())) {
                    return;
                }
                WebActivity.start(getActivity(), UrlConfig.MY_RANK + UserSession.getUser().uuid, "我的等级");
            }
        });
        //签到
        signButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps from a guest are ignored. A qiandao value of 2 means the user has already
                // signed in, so the tap only shows a toast; any other value sends the sign-in
                // request.
                if (UserSession.isLogin()) {
                    if (UserSession.getUser().qiandao == 2) {
                        showToast("已经签到过了");
                    } else {
                        signIn();
                    }
                }
            }
        });
        //预约数量计数监听
        appointmentCounter.setCountListener(new AppointmentCounter.CountListener() {
            @Override
            public void onCountChanged(int newCount) {
                // Counter callbacks can arrive while logged out; the count is written only for a
                // logged-in user, so the guest "-" placeholder stays.
                if (appointmentNumView != null) {
                    if (UserSession.isLogin()) {
                        appointmentNumView.setText(newCount + "");
                    }
                }
            }
        });
        //修改个人资料
        avatarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens profile editing only when needLogin reports false, the same target as the
                // "个人资料" row.
                if (!needLogin()) {
                    Intent intent = new Intent(getActivity(), MyDataActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Every resume redraws from the cached UserSession data; unlike onHiddenChanged, no
        // request is made here.
        refreshUser();
    }

    /**
     * 刷新用户信息
     */
    public void refreshUser() {
        // buildFunctions must run first, because both show methods end in refreshFunctionViews,
        // which iterates functions and would fail on null before the first build.
        buildFunctions();
        if (UserSession.isLogin()) {
            showLoginUser();
        } else {
            showGuestUser();
        }
    }

    /**
     * 显示游客信息
     */
    public void showGuestUser() {
        followNumView.setText("-");
        appointmentNumView.setText("-");
        ticketNumView.setText("-");
        experienceNumView.setText("-");
        avatarView.setImageURI(Uri.parse("res:///" + R.mipmap.icon_default_head));
        followNumView.setText("-");
        appointmentNumView.setText("-");
        sexCheckBox.setVisibility(View.GONE);
        signButton.setVisibility(View.GONE);
        signWord.setVisibility(View.GONE);
        // The name view becomes the login entry: its click listener, set below, opens
        // LoginActivity, and showLoginUser clears it again.
        nameView.setText("登录/注册");
        uidView.setText("登录可享更多功能");
        // Runs after the function list was rebuilt for a guest, so the anchor-only "我的房间" row is
        // absent.
        refreshFunctionViews();
        levelView.setVisibility(View.GONE);
        nameView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * 显示用户信息
     */
    public void showLoginUser() {
        // A sex of "1" shows the checkbox checked, "2" shows it unchecked, and any other value,
        // null included, hides it.
        if ("1".equals(UserSession.getUser().sex)) {
            sexCheckBox.setVisibility(View.VISIBLE);
            sexCheckBox.setChecked(true);
        } else if ("2".equals(UserSession.getUser().sex)) {
            sexCheckBox.setVisibility(View.VISIBLE);
            sexCheckBox.setChecked(false);
        } else {
            sexCheckBox.setVisibility(View.GONE);
        }
        userInfoLayout.setVisibility(View.VISIBLE);
        signButton.setVisibility(View.VISIBLE);
        signWord.setVisibility(View.VISIBLE);
        // Uses the same qiandao == 2 rule as the sign button's click handler to pick the signed or
        // not-signed icon.
        signButton.setImageResource(UserSession.getUser().qiandao == 2 ? R.mipmap.icon_qiandao_true : R.mipmap.icon_qiandao);
        nameView.setText(UserSession.getUser().nickname);
        uidView.setText("UID：" + UserSession.getUser().im_id);
        avatarView.setImageURI(UserSession.getUser().head_pic);
        followNumView.setText("" + UserSession.getUser().follow);
        // The counter is handed this fragment; later changes arrive through the count listener set
        // in initListener.
        appointmentNumView.setText("" + appointmentCounter.getAppointmentCount(getActivity(), this));
        // ticket and exp are turned into strings and passed through NumberFormatUtil for display,
        // while follow is shown as is.
        ticketNumView.setText(NumberFormatUtil.formatNumber("" + UserSession.getUser().ticket));
        experienceNumView.setText(NumberFormatUtil.formatNumber("" + UserSession.getUser().exp));
        refreshFunctionViews();
        // Clears the login-opening listener that showGuestUser may have set on the name view.
        nameView.setOnClickListener(null);
        // The level icon comes from level_data.img_3; without level_data the icon is hidden rather
        // than left showing an earlier image.
        if (UserSession.getUser().level_data != null) {
            levelView.setVisibility(View.VISIBLE);
            levelView.setImageURI(UserSession.getUser().level_data.img_3);
        } else {
            levelView.setVisibility(View.GONE);
        }
    }

    /**
     * 生成功能条集合
     */
    public void buildFunctions() {
        //如果功能列表空则新建
        if (functions == null) functions = new ArrayList<>();
        //每次重新生成则先执行清空
        functions.clear();
        //添加客户端显示的功能条
        functions.add(new TabMeFragment.UserFunction(2, R.mipmap.icon_me_ziliao, "个人资料", true, MyDataActivity.class, null));
        // Rows with a custom action pass a null class and their own listener. createFunctionView
        // installs that listener directly, so the isLogin flag is not consulted and the listener
        // does its own login check, here through UserSession.needLogin.
        functions.add(new TabMeFragment.UserFunction(1, R.mipmap.icon_me_level, "我的等级", true, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (UserSession.needLogin(getActivity())) {
                            return;
                        }
                        WebActivity.start(getActivity(), UrlConfig.MY_RANK + UserSession.getUser().uuid, "我的等级");
                    }
                }));
        // The task center uses the fragment's needLogin and appends the uuid to UrlConfig.MY_TASK.
        functions.add(new TabMeFragment.UserFunction(4, R.mipmap.icon_me_task, "任务中心", true, null,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (needLogin()) {
                            return;
                        }
                        WebActivity.start(getActivity(), UrlConfig.MY_TASK + UserSession.getUser().uuid, "任务中心");
                    }
                }));
        //主播才显示我的房间
        if (UserSession.isLogin() && UserSession.getUser().anchor) {
            // Added only for a logged-in anchor, so its listener reads UserSession.getUser().room
            // without a login check; the room number is passed as a string.
            functions.add(new TabMeFragment.UserFunction(5, R.mipmap.icon_me_my_room, "我的房间", true, null,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            LiveDetailsActivity.start(getActivity(), "" + UserSession.getUser().room, null);
                        }
                    }));
        }
        // History and settings are plain class rows with isLogin false, so they open for guests
        // too. Adding them after the optional room row keeps settings last, which
        // refreshFunctionViews relies on when placing the PiP row.
        functions.add(new TabMeFragment.UserFunction(3, R.mipmap.icon_me_lishi, "观看历史", false, HistoryActivity.class, null));
        functions.add(new TabMeFragment.UserFunction(6, R.mipmap.icon_me_shezhi, "设置", false, SystemSetupActivity.class, null));
    }

    /**
     * 刷新功能条
     */
    public void refreshFunctionViews() {
        //保留pip条目，清空后重新插入
        View pipView = functionContainer.findViewById(R.id.rlPIP);
        // The PiP row comes from the layout, not from functions; it is looked up before
        // removeAllViews detaches it, so the same view can be added back.
        functionContainer.removeAllViews();
        for (TabMeFragment.UserFunction function : functions) {
            // Every row except the first gets a divider. indexOf compares with equals, which
            // UserFunction does not override, so each row finds its own index.
            functionContainer.addView(createFunctionView(function, functions.indexOf(function) != 0));
        }
        // Inserts PiP just above the last row. For example, a guest has five rows, so childCount
        // is 5 and PiP goes in at index 4, between 观看历史 and 设置; an anchor has six rows and PiP
        // lands at index 5.
        functionContainer.addView(pipView, functionContainer.getChildCount() - 1);
    }

    /**
     * 创建功能条View
     */
    public View createFunctionView(TabMeFragment.UserFunction function, boolean isDisplayDivingView) {
        // Inflated with a null parent, so the LayoutParams set below are what make the row full
        // width and 50dp tall.
        View functionView = LayoutInflater.from(getActivity()).inflate(R.layout.item_fragment_me_function, null);
        ImageView logoView = functionView.findViewById(R.id.ivLogo);
        TextView nameView = functionView.findViewById(R.id.tvText);
        View line = functionView.findViewById(R.id.viewDiving);
        line.setVisibility(isDisplayDivingView ? View.VISIBLE : View.GONE);
        logoView.setImageResource(function.logo);
        nameView.setText(function.name);
        // The row's UserFunction is stored as its tag; the default click handler reads it back
        // from the clicked view instead of the parameter.
        functionView.setTag(function);
        functionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, DisplayUtil.dp2px(getActivity(), 50.0F)));
        if (function.onClickListener == null) {
            functionView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TabMeFragment.UserFunction function = (TabMeFragment.UserFunction) v.getTag();
                    // Rows flagged isLogin stop here when needLogin reports true. A row without a
                    // class does nothing on click.
                    if (function.isLogin) {
                        if (needLogin()) {
                            return;
                        }
                    }
                    if (function != null && function.classz != null) {
                        //实例化 item对应的Class
                        Intent intent = new Intent(getActivity(), function.classz);
                        startActivity(intent);
                    }
                }
            });
        } else {
            // A custom listener replaces the default handler entirely, including its isLogin
            // check.
            functionView.setOnClickListener(function.onClickListener);
        }
        return functionView;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Coming back into view refreshes at once from cached data and also requests fresh data,
        // which redraws again when the reply arrives; hiding does nothing.
        if (!hidden) {
            requestUserInfo();
            refreshUser();
        }
    }

    /**
     * 请求用户信息
     */
    public void requestUserInfo() {
        // Guests make no request, since the URL needs the logged-in user's uuid.
        if (!UserSession.isLogin()) return;
        String url = UrlConfig.getBaseUrl() + "v1/user/user_info/" + UserSession.getUser().uuid;
        HttpManage.request(HttpManage.createApi().getUserInfo(url), this, false,
                new HttpManage.ResultListener() {

                    @Override
                    public void success(Object result) {
                        handleUserInfo((UserInfo) result);
                    }

                    @Override
                    public void error(int status, String msg) {
                        // On failure, the tab is still redrawn from the cached session data.
                        refreshUser();
                    }

                    public void handleUserInfo(UserInfo result) {
                        // A null reply changes nothing. Otherwise the new UserInfo replaces the
                        // session user and is saved before redrawing, so later refreshUser calls
                        // read it.
                        if (result != null) {
                            UserSession.userInfo = result;
                            UserSession.save();
                            refreshUser();
                        }
                    }
                });
    }

    /**
     * Called only from the sign button's handler, after that handler has checked login and
     * qiandao; the uuid goes into the path of the request.
     */
    public void signIn() {
        String url = UrlConfig.getBaseUrl() + "receive/" + UserSession.getUser().uuid + "/qiandao";
        HttpManage.request(HttpManage.createApi().receiveTask(url), this, true,
                new HttpManage.ResultListener() {

                    @Override
                    public void success(Object result) {
                        handleSignResult((Map) result);
                    }

                    @Override
                    public void error(int status, String msg) {
                    }

                    public void handleSignResult(Map<String, String> map) {
                        // Local state is updated at once: the icon changes, qiandao is set to 2 so
                        // a second tap only shows a toast, and continuity_day goes up by one.
                        showToast("签到成功");
                        signButton.setImageResource(R.mipmap.icon_qiandao_true);
                        UserSession.getUser().qiandao = 2;
                        //连续签到天数
                        UserSession.getUser().continuity_day++;
                        if (map != null) {
                            // The reply's "ticket" entry becomes the new ticket count and the
                            // session is saved. If parsing throws, for example on a missing or
                            // non-numeric value, the exception is swallowed and save is skipped,
                            // but showLoginUser still redraws with the in-memory changes. A null
                            // map skips both the save and the redraw.
                            try {
                                UserSession.getUser().ticket = Integer.parseInt(map.get("ticket"));
                                UserSession.save();
                            } catch (Exception e) {
                            }
                            showLoginUser();
                        }
                    }
                });
    }

    //==============================================================================================
    //========================================Event=================================================
    //==============================================================================================

    /**
     * 预约通知
     * 1，添加预约
     * 2，取消预约
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void Evenbus(EvenbusMessage message) {
        // Handles only the appointment add and cancel actions; other messages on the bus are
        // ignored.
        if (AppointmentCounter.ACTION_APPOINTMENT_ADDED.equals(message.action)
                || AppointmentCounter.ACTION_APPOINTMENT_CANCELLED.equals(message.action)) {
            if (appointmentNumView != null) {
                if (UserSession.isLogin()) {
                    // Refreshes only for a logged-in user, the same guard as the counter listener.
                    appointmentNumView.setText(appointmentCounter.getAppointmentCount(getActivity(), this));
                }
            }
        }
    }

    //==============================================================================================
    //========================================Class=================================================
    //==============================================================================================

    class UserFunction implements Serializable {

        //id
        public int id;
        //显示名称
        public String name;
        //logo
        public int logo;
        //点击后所对应的activity
        public Class classz;
        //是否需要登录才能进入
        public boolean isLogin;
        //自定义点击响应
        public View.OnClickListener onClickListener;

        /**
         * Leaves isLogin at its default of false, so a row built this way opens without a login
         * check unless its own listener does one.
         */
        public UserFunction(int id, int logo, String name, Class classz, View.OnClickListener onClickListener) {
            this.id = id;
            this.logo = logo;
            this.name = name;
            this.classz = classz;
            this.onClickListener = onClickListener;
        }

        public UserFunction(int id, int logo, String name, boolean isLogin, Class classz, View.OnClickListener onClickListener) {
            this.id = id;
            this.logo = logo;
            this.name = name;
            this.isLogin = isLogin;
            this.classz = classz;
            this.onClickListener = onClickListener;
        }
    }

}
