/*
 * Runs a video search screen with a keyword box, a saved search history and an inline player.
 * Typed text is filtered as it changes. A search submitted from the keyboard or a history tag goes
 * through doSearch, which records the keyword, saves the history to preferences as a JSON array,
 * rebuilds the tags and requests matching videos through HttpManage into the adapter's shared
 * videoList. Tapping a thumbnail makes that row's image the anchor and moves one overlay player
 * container over it. Scrolling repositions the overlay and stops playback once the row leaves the
 * list, and the full-screen toggle hides the search UI. anchorView, anchorPosition, player and
 * stopOnPause are the shared state these paths read and reset.
 */
package com.obvizo.obvizo.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.base.BaseActivity;
import com.obvizo.obvizo.dialog.CustomDialog;
import com.obvizo.obvizo.inteface.VideoDataInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.view.EmptyViewHelper;
import com.obvizo.obvizo.view.FlowLayout;
import com.obvizo.obvizo.view.Video.NEMediaController;
import com.obvizo.obvizo.view.Video.NEVideoView;
import com.obvizo.obvizo.view.Video.VideoPlayer;
import com.netease.neliveplayer.sdk.NELivePlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SearchVideoActivity extends BaseActivity {

    EditText searchEdit;
    //最近搜索
    RelativeLayout latelyLayout;
    /**
     * Holds one tag view per history entry, rebuilt from historyList by refreshHistoryView.
     */
    FlowLayout flowLayout;
    TextView deleteButton;
    /**
     * Ordered newest first; addSearchHistory keeps each keyword at most once.
     */
    List<String> historyList;//历史搜索数据

    //对应搜索到的文本view
    TextView searchResultText;

    //视频列表相关
    ListView listView;
    /**
     * The same list object is handed to VideoListAdapter, so clearing or refilling it and then
     * calling notifyDataSetChanged is how results reach the screen.
     */
    List<VideoDataInfo> videoList;//视频列表数据
    EmptyViewHelper errorView;

    //播放器相关控件
    RelativeLayout videoLayout;//视频View的容器，方便控制播放
    NEVideoView videoView;
    NEMediaController mediaController;
    /**
     * Loading indicator handed to the player, which controls its visibility while buffering.
     */
    View progressView;
    TextView titleText;//全屏title
    RelativeLayout titleLayout;

    //播放器容器
    protected View contentLayout;
    //播放锚View
    protected View anchorView;
    /**
     * List index of the anchored row, compared with the visible range in updatePlayerPosition to
     * stop playback once the row scrolls off.
     */
    protected int anchorPosition;//当前播放在列表中的下标
    ImageView clearButton;

    //播放器实例
    protected VideoPlayer player;

    //onpause时是否停止播放
    boolean stopOnPause = true;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search_video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Draws the layout under a transparent status bar on API 21+, so the title bar is padded
        // down by the status bar height and its total height becomes that height plus 45dp.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            //透明状态栏
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);

            titleLayout.setPadding(0, DisplayUtil.getStatusBarHeight(this),0,0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,DisplayUtil.getStatusBarHeight(this)+DisplayUtil.dp2px(this, 45));
            titleLayout.setLayoutParams(params);
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // When stopOnPause is false, a details screen was just launched while playing: the overlay
        // is hidden and the references are dropped without release(), so the instance from
        // VideoPlayer.getInstance() keeps its state here. The flag is reset so later pauses stop
        // playback again.
        if(stopOnPause) {
            stopPlay();
        }else{
            videoLayout.setVisibility(View.GONE);
            stopOnPause = true;

            player = null;
            anchorView = null;
        }

    }

    @Override
    protected void initView() {

        titleLayout = findViewById(R.id.rlTitle);
        searchEdit = findViewById(R.id.etSearch);
        flowLayout = findViewById(R.id.flView);
        listView = findViewById(R.id.lvData);
        latelyLayout = findViewById(R.id.rlLately);
        deleteButton = findViewById(R.id.tvDelete);
        clearButton = findViewById(R.id.ivClear);
        searchResultText = findViewById(R.id.tvSearchResult);
        // The errorLayout view is wrapped so searches can switch it between loading, empty, error
        // and hidden states.
        errorView = new EmptyViewHelper(this, findViewById(R.id.errorLayout));

        contentLayout = findViewById(R.id.rlContent);
        videoLayout = findViewById(R.id.rlVideo);
        videoView = findViewById(R.id.surfaceVideo);
        mediaController = findViewById(R.id.NEController);
        progressView = findViewById(R.id.videoProgress);
        titleText = findViewById(R.id.tvTitle);
    }

    @Override
    protected void initData() {
        // Saved as a JSON array, newest first, since a string set reads back in no order; a set
        // saved by an older version is still read.
        historyList = new ArrayList<>();
        try{
            // If the key still holds a string set, SharedPreferences getString throws
            // ClassCastException, and the catch reads the set instead. A missing key falls back to
            // an empty JSON array, giving an empty list.
            historyList.addAll(Arrays.asList(new Gson().fromJson(SpHelper.getInstance().getString("SP_LATELY_SEARCH_VIDEO_DATA", "[]"), String[].class)));
        }catch(ClassCastException e){
            historyList.addAll(SpHelper.getInstance().getStringSet("SP_LATELY_SEARCH_VIDEO_DATA", null));
        }
        videoList = new ArrayList<>();
        listView.setAdapter(new VideoListAdapter(videoList));

    }

    @Override
    protected void initListener() {
        super.initListener();

        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Only the IME search action is consumed, and only with non-empty text; an empty
                // box shows a toast and returns false.
                if(actionId == EditorInfo.IME_ACTION_SEARCH){

                    if(searchEdit.getText().length() != 0) {
                        doSearch();
                        return true;
                    }
                    showToast("请输入搜索内容");
                }
                return false;
            }
        });
        /**
         * 编辑框监听
         */
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //输入筛选,只需要汉字英文和数字
                String str = searchEdit.getText().toString().replaceAll("[^\\u4E00-\\u9FA5a-zA-Z0-9]", "");
                // setText re-enters this watcher, but the second pass finds nothing to strip and
                // stops, so there is no loop. The cursor then goes to the end of the filtered
                // text.
                if (!searchEdit.getText().toString().equals(str)) {
                    searchEdit.setText(str);
                    //设置新的光标所在位置
                    if (str.length() >= 1) {
                        searchEdit.setSelection(str.length());
                    }
                }

            }
            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(SearchVideoActivity.this);
                builder.setTitle("是否确定清除搜索记录?");
                builder.setHeader("提示");
                // On this dialog the confirming action sits on the negative button and cancel on
                // the positive one. Confirming empties the list, saves the empty array and hides
                // the history section.
                builder.setNegativeButton("确定",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();

                        historyList.clear();
                        saveHistory();
                        latelyLayout.setVisibility(View.GONE);
                    }
                });
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchEdit.setText("");
            }
        });


        // Every scroll callback re-runs updatePlayerPosition so the overlay follows its row. That
        // method returns at once when nothing is playing.
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                updatePlayerPosition();
            }
        });
    }

    /**
     * Requires historyList to be loaded already, since refreshHistoryView iterates it.
     */
    @Override
    protected void initPlayerLayout() {

        int w = DisplayUtil.getScreenWidth(this);
        // Integer division runs before the multiply, so the height can be slightly under 16:9. A
        // 1080px width gives 1080/16=67, then 67*9=603 rather than 607.5.
        int h = w / 16 * 9;
        RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
        videoLayout.setLayoutParams(param);

        refreshHistoryView();
    }

    /**
     * 播放视频
     * @param anchor
     * @param anchorPosition
     * @param url
     */
    public void playVideo(View anchor, int anchorPosition, String url){
        Log.e("playplay","--------------play");

        videoLayout.setVisibility(View.VISIBLE);
        this.anchorView = anchor;
        this.anchorPosition = anchorPosition;
        // Places the overlay over the anchor row before playback starts, using the anchor fields
        // set just above.
        updatePlayerPosition();

        //初始化播放器，把mediaController,视频View和加载中View放进去
        player = VideoPlayer.getInstance();
        player.setMediaController(mediaController);
        player.setVideoView(videoView);
        player.setProgressView(progressView);
        videoView.setMediaController(mediaController);
        player.setMediaType("videoondemand");

        mediaController.setTitle(false, "");
        mediaController.setFullScreenVisible(true); //CP做横竖屏按钮显示控制
        mediaController.setSnapshotVisible(false);
        mediaController.setMuteVisible(false);
        // The title text is shown only while the controller is visible. The shown and hidden
        // callbacks below keep it in step with the controller.
        mediaController.setOnFullScreenListener(new NEMediaController.OnFullScreenListener() {

            @Override
            public void onFullScreen(boolean isFullScreen) {
                setFullScreen(isFullScreen);
                if(mediaController.getVisibility() == View.VISIBLE){
                    titleText.setVisibility(View.VISIBLE);
                }
            }
        });
        mediaController.setOnShownListener(new NEMediaController.OnShownListener() {
            @Override
            public void onShown() {
                titleText.setVisibility(View.VISIBLE);
            }
        });
        mediaController.setOnHiddenListener(new NEMediaController.OnHiddenListener() {
            @Override
            public void onHidden() {
                titleText.setVisibility(View.GONE);
            }
        });

        // Completion and error both go through stopPlay, so the overlay hides and the player is
        // released in either case.
        player.setOnCompletionListener(new NELivePlayer.OnCompletionListener() {
            @Override
            public void onCompletion(NELivePlayer nelp) {
                stopPlay();
            }
        });

        player.setOnErrorListener(new NELivePlayer.OnErrorListener() {

            @Override
            public boolean onError(NELivePlayer mp, int what, int extra) {
                stopPlay();
                if(mp != null || what != 0 || extra != 0) {
                    showToast(getResources().getString(R.string.video_error));
                }
                return true;
            }
        });

        // Playback starts only after the controller, video view, progress view and listeners are
        // attached above.
        player.play(this, url);

    }

    /**
     * 停止播放
     */
    public void stopPlay(){
        // Clearing the anchor first makes later updatePlayerPosition calls return at once. It also
        // lets a tap on the same thumbnail start playback again, since the adapter only plays when
        // anchorView differs from the tapped view.
        anchorView = null;

        // Full screen is left before the container is hidden, so the screen returns to portrait
        // with the search UI shown.
        if(mediaController.isFullScreen){
            mediaController.exitFullScreen();
        }
        videoLayout.setVisibility(View.GONE);

        if(player != null){
            player.release();
            player = null;
        }
    }

    /**
     * Skipped in full screen, where the overlay fills the screen at Y 0 instead of following a
     * row.
     */
    public void updatePlayerPosition(){
        if(anchorView != null && !mediaController.isFullScreen) {
            int[] loc = new int[2];
            anchorView.getLocationOnScreen(loc);
            int y1 = loc[1];
            int[] contentLoc = new int[2];
            contentLayout.getLocationOnScreen(contentLoc);
            int y2 = contentLoc[1];

            // Y is relative to contentLayout. An anchor at screen y 900 with content at y 200
            // places the overlay at 700.
            videoLayout.setY(y1 - y2);

            // Stops when the anchored index falls outside the list's visible positions, which can
            // happen when a recycled view is still attached at a new position.
            if (anchorPosition < listView.getFirstVisiblePosition() || anchorPosition > listView.getLastVisiblePosition()) {
                stopPlay();
            }
            // Stops when the overlay's bottom edge is above the content top or its top edge is at
            // or below the content bottom. With a 603px overlay, y1-y2 = -700 gives -97 < 0, so
            // playback stops.
            if((videoLayout.getHeight() + y1 - y2 < 0) || (y1 - y2 >= contentLayout.getHeight())){
                stopPlay();
            }
        }
    }

    /**
     * 设置全屏或返回普通播放
     * @param isFullScreen
     */
    public void setFullScreen(boolean isFullScreen){
        if(isFullScreen) {
            if(VideoPlayer.hasInstance()){
                VideoPlayer player = VideoPlayer.getInstance();
                // Only rotates to landscape when the video is at least as wide as tall. Portrait
                // videos stay portrait but still fill the screen. With no player instance,
                // landscape is requested unconditionally.
                if(player.videoWidth >= player.videoHeight){//宽不小于高时才横屏
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }else{
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }

            // Immersive sticky mode hides both the status and navigation bars until a swipe shows
            // them briefly.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View
                    .SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

            titleLayout.setVisibility(View.GONE);
            latelyLayout.setVisibility(View.GONE);
            searchResultText.setVisibility(View.GONE);
            listView.setVisibility(View.GONE);

            // Sets the video view's own full-screen flag, separate from
            // mediaController.isFullScreen, which updatePlayerPosition checks.
            videoView.isFullScreen = true;
            videoLayout.setY(0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
            videoLayout.setLayoutParams(params);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                // The same flag onCreate sets for the transparent status bar on API 21+.
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }else{
                getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
            }

            titleLayout.setVisibility(View.VISIBLE);
            // The history section reappears only when there are entries, matching
            // refreshHistoryView.
            latelyLayout.setVisibility(historyList.size() == 0 ? View.GONE : View.VISIBLE);
            searchResultText.setVisibility(View.VISIBLE);
            listView.setVisibility(View.VISIBLE);

            videoView.isFullScreen = false;
            int w = DisplayUtil.getScreenWidth(this);
            // Rebuilds the same 16:9 height used in initPlayerLayout, then re-anchors the overlay
            // over its row.
            int h = w / 16 * 9;
            RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h);
            videoLayout.setLayoutParams(param);

            updatePlayerPosition();
        }
    }


    public void onClick(View view) {
        if(view.getId() == R.id.tvClose) {
            finish();
        }
    }

    /**
     * Removes every equal entry, stepping i back so the element shifted into slot i is checked
     * too, then puts the key first. For example, [a, b, a] plus "a" becomes [b], then [a, b]. The
     * list has no size limit.
     */
    public void addSearchHistory(String key){
        for(int i = 0; i < historyList.size(); i++){
            if(historyList.get(i).equals(key)){
                historyList.remove(i);
                i--;
            }
        }

        historyList.add(0,key);

    }

    /**
     * Removes old tags before adding new ones so entries are not duplicated; an empty history
     * hides the whole section.
     */
    public void refreshHistoryView(){
        flowLayout.removeAllViews();

        if(historyList.size() == 0){
            latelyLayout.setVisibility(View.GONE);
        }else{
            latelyLayout.setVisibility(View.VISIBLE);
            for(String s:historyList){
                flowLayout.addView(createHistoryTag(s));
            }
        }
    }

    public void saveHistory(){
        // The LinkedHashSet keeps the list order, and the JSON array keeps it when saved.
        // addSearchHistory has already removed duplicates, so no entries are lost here.
        Set<String> historyData = new LinkedHashSet<>();
        historyData.addAll(historyList);
        SpHelper.getInstance().putString("SP_LATELY_SEARCH_VIDEO_DATA",new Gson().toJson(historyData)).commit();
    }


    public View createHistoryTag(String s){
        TextView textView = new TextView(this);
        textView.setText(s);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.textcolor1));
        // Tags are kept between 60dp and 80dp wide, on one line ending in an ellipsis, with 10dp
        // gaps on the right and bottom so the flow layout spaces them out.
        textView.setMaxWidth(DisplayUtil.dp2px(this,80));
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        int px5 = DisplayUtil.dp2px(this, 5);
        ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
        params.setMargins(0,0,px5 * 2,px5 * 2);
        textView.setLayoutParams(params);
        textView.setTextSize(14);
        textView.setPadding(px5 * 2, px5, px5 * 2, px5);
        textView.setMinWidth(DisplayUtil.dp2px(this,60));
        textView.setBackgroundResource(R.drawable.shape_rect_black_r4_hollow);

        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // setText runs through the input filter watcher before doSearch reads the box, so
                // the searched key is the filtered text.
                searchEdit.setText(((TextView)v).getText());
                doSearch();
            }
        });
        return textView;
    }

    public void hideKeyboard(){
        InputMethodManager imm =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * History is recorded, saved and redrawn before the request goes out, so a failed search still
     * appears in the history.
     */
    public void doSearch(){
        hideKeyboard();
        addSearchHistory(searchEdit.getText().toString());
        saveHistory();
        refreshHistoryView();
        search(searchEdit.getText().toString());
    }

    public void search(final String searchKey){

        // The list is emptied and the loading state shown before the request, so results of an
        // earlier search never sit under the new heading.
        searchResultText.setText("关于 "+searchKey+" 的搜索结果");
        //清除视频列表数据
        videoList.clear();
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

        errorView.showLoading();

        //请求后台数据
        HttpManage.request(HttpManage.createApi().video_list(null,1,null,searchKey)
                , this, false, new HttpManage.ResultListener<List<VideoDataInfo>>() {
            @Override
            public void success(List<VideoDataInfo> itemList) {
                showVideos(itemList);
            }

            @Override
            public void error(int errorCode, String errorMsg) {

                // Error code 2000 is treated as no results and shows the empty state with the
                // keyword. Any other code shows the message with the network icon.
                if(errorCode == 2000) {
                    searchResultText.setVisibility(View.VISIBLE);
                    errorView.showEmpty("没有搜索到关于“"+searchKey+"”的内容", null, R.mipmap.icon_no_search);
                }else{
                    errorView.showError(errorMsg, R.mipmap.icon_no_network);
                }

            }

            // Copies the results into the shared videoList. An empty result shows the same empty
            // state as code 2000, otherwise the error view is hidden.
            void showVideos(List<VideoDataInfo> itemList){
                videoList.clear();
                videoList.addAll(itemList);
                ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();

                if(videoList.size() == 0) {
                    searchResultText.setVisibility(View.VISIBLE);
                    errorView.showEmpty("没有搜索到关于“"+searchKey+"”的内容", null, R.mipmap.icon_no_search);
                }else{
                    searchResultText.setVisibility(View.VISIBLE);
                    errorView.hide();
                }
            }

        });

    }

    /**
     * Shows each VideoDataInfo with title, name, image and up to two tags. The image starts inline
     * playback and the info area opens the details screen.
     */
    public class VideoListAdapter extends BaseAdapter{
        List<VideoDataInfo> items;

        public VideoListAdapter(List<VideoDataInfo> items){
            this.items = items;
        }

        @Override
        public int getCount() {
            if(items == null){
                return 0;
            }
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            //第一次加载时调整控件尺寸
            if (convertView == null) {
                convertView = LayoutInflater.from(SearchVideoActivity.this).inflate(R.layout.item_fragment_video, null);
                SimpleDraweeView imageView = convertView.findViewById(R.id.ivImage);
                int w = DisplayUtil.getScreenWidth(SearchVideoActivity.this);
                imageView.setLayoutParams(new RelativeLayout.LayoutParams(w, w / 16 * 9));

            }

            final VideoDataInfo dataInfo = items.get(position);

            TextView titleText = convertView.findViewById(R.id.tvTitle);
            SimpleDraweeView imgView = convertView.findViewById(R.id.ivImage);
            TextView leagueText = convertView.findViewById(R.id.tvLeagueMatch);

            //加载视频标签
            LinearLayout llVideoTag = convertView.findViewById(R.id.llVideoTag);
            View rlVideoInfo = convertView.findViewById(R.id.rlVideoInfo);
            // Recycled rows may already hold tag views from another item, which bindTags reuses or
            // hides.
            bindTags(dataInfo.tags, llVideoTag);

            titleText.setText(dataInfo.title == null?"":dataInfo.title);
            leagueText.setText(dataInfo.name == null?"":dataInfo.name);
            imgView.setImageURI(dataInfo.img);


            rlVideoInfo.setTag(dataInfo);
            rlVideoInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //跳转到视频详情
                    VideoDataInfo detailsInfo = (VideoDataInfo) v.getTag();

                    int[] loc = new int[2];
                    videoLayout.getLocationOnScreen(loc);
                    // The overlay's screen Y minus the status bar height is passed to details only
                    // when something is playing. The stopOnPause flag stops onPause from releasing
                    // that player.
                    int y2 = loc[1] - DisplayUtil.getStatusBarHeight(SearchVideoActivity.this);

                    if(player != null && player.isPlaying()){
                        stopOnPause = false;
                        VideoDetailsActivity.launch(SearchVideoActivity.this, detailsInfo.id, detailsInfo.cateid, detailsInfo, y2);//点击详情时，剩余的播放器的Y坐标
                    }else {
                        VideoDetailsActivity.launch(SearchVideoActivity.this, detailsInfo.id, detailsInfo.cateid, detailsInfo);
                    }
                }
            });

            // The position is stored on the view so the click handler reads the row's current
            // index after recycling, not the one captured when the listener was set.
            imgView.setTag(position);
            imgView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int position = (int) v.getTag();
                    VideoDataInfo dataInfo = items.get(position);
                    SearchVideoActivity.this.titleText.setText(dataInfo.title == null?"":dataInfo.title);
                    // Tapping the thumbnail that is already the anchor does nothing, so the
                    // running video does not restart; the title text is still refreshed first.
                    if(anchorView != v) {
                        playVideo(v, position, dataInfo.url);
                    }

                }
            });

            return convertView;
        }


        public void  bindTags(List<String> tagsData, LinearLayout parentView){

            // Every existing tag child is hidden first, then the first two tags at most are shown,
            // reusing children by index and inflating only when a row has too few. A row with
            // three old children and one new tag shows child 0 with the new text and keeps 1 and 2
            // hidden.
            for(int i=0; i<parentView.getChildCount(); i++){
                parentView.getChildAt(i).setVisibility(View.GONE);
            }
            int px5 = DisplayUtil.dp2px(SearchVideoActivity.this,5);

            for(int i=0; i<tagsData.size()&&i<2; i++){
                String tagName = tagsData.get(i);
                View tagView = null;
                if(parentView.getChildCount()>i){
                    tagView = parentView.getChildAt(i);
                    tagView.setVisibility(View.VISIBLE);
                }else{
                    tagView = LayoutInflater.from(SearchVideoActivity.this).inflate(R.layout.item_activity_details_tag, null);
                    ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.MarginLayoutParams.WRAP_CONTENT, ViewGroup.MarginLayoutParams.WRAP_CONTENT);
                    tagView.setLayoutParams(params);
                    params.setMargins(0, 0, px5*2, 0);
                    TextView tv = tagView.findViewById(R.id.tvName);
                    tv.setMaxEms(6);
                    tv.setText(tagName);
                    tv.setSingleLine(true);
                    tv.setBackgroundResource(R.drawable.shape_rect_black_r50_hollow);
                }

                TextView tv = tagView.findViewById(R.id.tvName);
                tv.setText(tagName);
                tagView.setTag(tagName);
                // A reused child is already attached; only newly inflated views have no parent and
                // get added.
                if(tagView.getParent() == null) {
                    parentView.addView(tagView);
                }
            }
        }
    }

}
