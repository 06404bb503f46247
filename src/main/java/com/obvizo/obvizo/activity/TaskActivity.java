/*
 * Shows a task center list. Its first row is a sign-in header with a streak progress bar; every
 * other row is a server task whose button label and action follow the task's status. The base list
 * activity draws rows through getItemCount, getItemViewType2 and getItemView, and this class maps
 * position 0 to the header and position n to taskList[n-1]. loadData fills taskList and refreshes
 * the list. receiveTask signs in or claims a task, marks the matching tasks claimed locally, and
 * updates the streak and ticket count in UserSession. signBar is set only when the header row is
 * first inflated.
 */
package com.obvizo.obvizo.activity;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseTitleListActivity2;
import com.obvizo.obvizo.model.TaskInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.UrlConfig;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.util.UserManager.UserSession;
import com.obvizo.obvizo.view.TaskSeeBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 任务中心 ListActivity
 */

public class TaskActivity extends BaseTitleListActivity2
{
    View titleBg;
    /**
     * Null until the header row is first inflated. updateSignProgress and receiveTask both use it.
     */
    TaskSeeBar signBar;
    List<TaskInfo> taskList;
    /**
     * The login state last seen. onResume compares it with the current state to detect a new
     * login.
     */
    boolean loggedIn;

    @Override
    protected void initView()
    {
        super.initView();
        titleBg = findViewById(R.id.flTitleBg);
    }

    @Override
    protected void initData()
    {
        super.initData();
        taskList = new ArrayList<TaskInfo>();
        loggedIn = UserSession.isLogin();
    }

    @Override
    protected void onLoad()
    {
        super.onLoad();
        setTitle("任务中心");

        loadData();
    }

    @Override
    public void setupList()
    {
        super.setupList();

        // Top padding is the title background height minus 50dp, taken from its layout params since
        // getHeight() is 0 while that view has not been laid out yet.
        setListPadding(titleBg.getLayoutParams().height - DisplayUtil.dp2px(this, 50), DisplayUtil.dp2px(this, 10));
        setDividerStyle(DisplayUtil.dp2px(this, 1), getResources().getColor(R.color.bg));
        listView.setStackFromBottom(true);
        listView.setStackFromBottom(false);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloads only on a change from logged out to logged in. loggedIn is updated first so this
        // runs once per login. The reused header is not rebuilt, so its sign bar is updated here.
        if (!loggedIn && UserSession.isLogin())
        {
            loggedIn = UserSession.isLogin();
            if (signBar != null)
            {
                updateSignProgress();
            }
            loadData();
            notifyDataChanged();
        }
    }

    /**
     * Marks the first pending "dayshare" task as claimable (status 1) and stops there. If the list
     * is null or no such task is pending, nothing changes.
     */
    @Override
    public void markShareDone() {
        if (taskList == null) {
            return;
        }

        for (TaskInfo taskInfo : taskList) {
            if ("dayshare".equals(taskInfo.class_name) && taskInfo.status == 0) {
                taskInfo.status = 1;
                notifyDataChanged();
                break;
            }
        }
    }

    @Override
    public int getViewTypeCount2()
    {
        return 2;
    }

    /**
     * Type 0 is the header and type 1 is a task row, matching the count of 2. This keeps a
     * recycled header view from being handed to a task row.
     */
    @Override
    public int getItemViewType2(int position)
    {
        if (position == 0)
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }

    @Override
    public int getItemCount()
    {
        // One extra row for the header. For example, 5 tasks give 6 rows, and the header still
        // shows when there are no tasks.
        return taskList == null ? 1 : taskList.size() + 1;
    }

    @Override
    public View getItemView(int position, View convertView, ViewGroup parent)
    {
        if (position == 0)
        {
            return createSignView(convertView);
        }
        else
        {
            return createTaskView(convertView, position - 1);
        }
    }

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_task;
    }

    /**
     * Everything inside the null check runs once per inflated header. The code after it refreshes
     * the streak text, the task text and the button image on every bind.
     */
    public View createSignView(View convertView)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(this).inflate(R.layout.item_activity_task_sign, null);
            signBar = convertView.findViewById(R.id.sbSign);
            final TextView tvTag1 = convertView.findViewById(R.id.tvSignTag1);
            TextView tvTag2 = convertView.findViewById(R.id.tvSignTag2);
            ImageButton btnSign = convertView.findViewById(R.id.btnSign);

            // pgWidth is one sixth of (screen width minus 56dp). Each tag is placed from that
            // value, minus half of 54dp, plus a fixed offset. For example, on a 1080px screen at
            // 3x: pgWidth = (1080 − 168) / 6 = 152, so tag1 sits at 152 − 81 + 84 = 155 and tag2
            // at 912 − 81 + 24 = 855.
            int pgWidth = (DisplayUtil.getScreenWidth(this) - DisplayUtil.dp2px(this, 56)) / 6;
            tvTag1.setX(pgWidth - DisplayUtil.dp2px(this, 54) / 2 + DisplayUtil.dp2px(this, 28));
            tvTag2.setX(pgWidth * 6 - DisplayUtil.dp2px(this, 54) / 2 + DisplayUtil.dp2px(this, 8));

            // Consuming every touch stops the user from dragging the bar, so progress changes only
            // through code.
            signBar.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });

            signBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                {
                    // When the bar reaches its maximum, the thumb switches to the final drawable,
                    // offset by its intrinsic width minus 5dp.
                    if (progress == seekBar.getMax())
                    {
                        Drawable drawable = getResources().getDrawable(R.drawable.icon_task_progress_bar2);
                        seekBar.setThumb(drawable);
                        seekBar.setThumbOffset(drawable.getIntrinsicWidth() - DisplayUtil.dp2px(TaskActivity.this, 5));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar)
                {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar)
                {

                }
            });

            btnSign.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    receiveTask("qiandao");
                }
            });

            updateSignProgress();
        }

        ImageButton btnSign = convertView.findViewById(R.id.btnSign);
        TextView tvTaskText = convertView.findViewById(R.id.tvTaskText);
        // Hides the task text when no tasks are loaded, including before the first response
        // arrives.
        if (taskList == null || taskList.size() == 0)
        {
            tvTaskText.setVisibility(View.GONE);
        }
        else
        {
            tvTaskText.setVisibility(View.VISIBLE);
        }

        TextView tvSignCount = convertView.findViewById(R.id.tvSignCount);
        if (UserSession.isLogin())
        {
            tvSignCount.setText("您已连续签到 " + UserSession.getUser().continuity_day + " 天");
        }
        else
        {
            tvSignCount.setText("您已连续签到 0 天");
        }

        // Uses the "done" button image when the user's qiandao is 2, the value that receiveTask
        // sets after a successful sign-in.
        btnSign.setImageResource(UserSession.isLogin() && UserSession.getUser().qiandao == 2 ? R.mipmap.image_task_sign_btn_bg_false : R.mipmap.image_task_sign_btn_bg);

        return convertView;
    }

    /**
     * Progress is (continuity_day − 1) × 100; for example, a 3-day streak gives 200. A streak of
     * 0, or no login, only sets the empty thumb and leaves the progress as it was.
     */
    public void updateSignProgress()
    {
        if (UserSession.isLogin() && UserSession.getUser().continuity_day != 0)
        {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_task_progress_bar1);
            signBar.setThumb(drawable);

            int offset = DisplayUtil.dp2px(this, 5);
            signBar.setThumbOffset(offset);

            if (UserSession.isLogin())
            {
                signBar.setProgress((UserSession.getUser().continuity_day - 1) * 100);
            }
            else
            {
                signBar.setProgress(0);
            }
        }
        else
        {
            Drawable drawable = getResources().getDrawable(R.drawable.icon_task_progress_bar0);
            signBar.setThumb(drawable);
        }
    }

    public View createTaskView(View convertView, int position)
    {
        if (convertView == null)
        {
            convertView = LayoutInflater.from(this).inflate(R.layout.item_activity_task, null);
        }

        RelativeLayout rlLayout = convertView.findViewById(R.id.rlLayout);

        // The first task row gets a top-rounded background. The last row, where position + 2
        // equals the row count, gets a bottom-rounded one. For example, with 4 tasks the count is
        // 5, so position 3 is the last. A single task takes the first branch and gets only the top
        // rounding.
        if (position == 0)
        {
            rlLayout.setBackgroundColor(Color.WHITE);
            rlLayout.setBackgroundResource(R.drawable.shape_rect_white_top_r4);
        }
        else if (position + 2 == getItemCount())
        {
            rlLayout.setBackgroundResource(R.drawable.shape_rect_white_bottom_r4);
        }
        else
        {
            rlLayout.setBackgroundColor(Color.WHITE);
        }

        TaskInfo taskInfo = taskList.get(position);

        SimpleDraweeView ivIcon = convertView.findViewById(R.id.ivIcon);
        TextView tvTitle = convertView.findViewById(R.id.tvTitle);
        TextView tvTicketNum = convertView.findViewById(R.id.tvTicketNum);
        TextView btnReceive = convertView.findViewById(R.id.btnReceive);

        ivIcon.setImageURI(taskInfo.img);
        tvTitle.setText(taskInfo.name == null ? "" : taskInfo.name);
        tvTicketNum.setText(taskInfo.ticken + "球票");

        switch (taskInfo.status)
        {
            case 0:
                // A pending daily-share task offers a share action, which runs only once login is
                // confirmed. Other pending tasks show a label with no action.
                if ("dayshare".equals(taskInfo.class_name)) {
                    btnReceive.setText("立即分享");
                    btnReceive.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (needLogin()) {
                                return;
                            }
                            share();
                        }
                    });
                    btnReceive.setBackgroundResource(R.drawable.shape_btn_bg_light_r50);
                } else {
                    //"待完成" 状态
                    btnReceive.setText("待完成");
                    // The listener is cleared because the view may be recycled from a row that had
                    // one.
                    btnReceive.setOnClickListener(null);
                    btnReceive.setBackgroundResource(R.drawable.shape_btn_bg_light_r50);
                }
                break;

            case 1:
                //"领取" 状态
                btnReceive.setText("领取");
                btnReceive.setBackgroundResource(R.drawable.shape_btn_bg_r50);

                // The tag carries this row's task, so the listener always claims the task
                // currently bound to the view.
                btnReceive.setTag(taskInfo);
                btnReceive.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        TaskInfo tag = (TaskInfo) v.getTag();
                        receiveTask(tag.class_name);
                    }
                });
                break;

            case 2:
                // "已领取" 状态
                btnReceive.setText("已领取");
                btnReceive.setOnClickListener(null);
                btnReceive.setBackgroundResource(R.drawable.shape_btn_bg_not_enabled_r50);
                break;
        }

        return convertView;
    }

    @Override
    public void loadData()
    {
        // When logged out, uuid is null but the list is still requested.
        String uuid = UserSession.isLogin() ? UserSession.getUser().uuid : null;

        HttpManage.request(HttpManage.createApi().getTaskList(uuid), this, false, new HttpManage.ResultListener<List<TaskInfo>>()
        {
            @Override
            public void success(List<TaskInfo> o)
            {
                // On success the list is replaced as a whole. On error the current list is kept
                // and only a toast is shown.
                taskList.clear();
                taskList.addAll(o);
                notifyDataChanged();
            }

            @Override
            public void error(int code, String msg)
            {
                showToast("获取任务列表失败");
            }
        });
    }

    /**
     * Stops if needLogin returns true. Sign-in ("qiandao") runs without a loading dialog; other
     * claims show one and dismiss it in both callbacks. The URL is the base URL + "receive/" +
     * uuid + "/" + taskType.
     */
    public void receiveTask(final String taskType)
    {
        if (needLogin())
        {
            return;
        }

        if (!"qiandao".equals(taskType)) {
            showLoadingDialog("正在请求");
        }

        String httpUrl =
                UrlConfig.getBaseUrl() + "receive" + "/" + UserSession.getUser().uuid + "/" + taskType;

        HttpManage.request(HttpManage.createApi().receiveTask(httpUrl), this, true, new HttpManage.ResultListener<Map<String, String>>()
        {
            @Override
            public void success(Map<String, String> o)
            {
                if (!"qiandao".equals(taskType)) {
                    dismissLoadingDialog();
                }

                // A successful sign-in adds one day to the streak, stores last_time in seconds and
                // sets qiandao to 2. On the first day the thumb is swapped through
                // updateSignProgress. Later days animate to (day − 1) × 100; for example, day 4
                // animates to 300.
                if ("qiandao".equals(taskType)) {
                    showToast("签到成功");
                    ++UserSession.getUser().continuity_day;
                    UserSession.getUser().last_time = System.currentTimeMillis() / 1000;
                    UserSession.getUser().qiandao = 2;
                    if (UserSession.getUser().continuity_day == 1)
                    {
                        updateSignProgress();
                    }
                    else
                    {
                        signBar.setAnimProgress((UserSession.getUser().continuity_day - 1) * 100);
                    }
                } else {
                    showToast("领取成功");
                }

                // Every task whose class_name equals taskType becomes claimed (status 2), so a
                // sign-in also marks any listed "qiandao" task.
                for (TaskInfo taskInfo : taskList)
                {
                    if (taskType.equals(taskInfo.class_name))
                    {
                        taskInfo.status = 2;
                    }
                }
                notifyDataChanged();

                if (o != null) {
                    try {
                        // A missing or non-numeric ticket throws and is ignored. UserSession.save then
                        // never runs, so the sign-in fields changed above are saved only when the
                        // parse succeeds.
                        UserSession.getUser().ticket = Integer.parseInt(o.get("ticket"));
                        UserSession.save();
                    } catch (Exception ignore) {
                    }
                }
            }

            @Override
            public void error(int code, String msg)
            {
                if (!"qiandao".equals(taskType)) {
                    dismissLoadingDialog();
                }
            }
        });
    }
}
