/*
 * Runs a keyword search through searchLive and keeps a list of recent keywords. Input is filtered
 * as it is typed. A search from the keyboard or from a history tag moves the keyword to the front
 * of historyKeywords, persists it through SpHelper, rebuilds the tag row and then requests results
 * into liveList, which the grid adapter displays. Empty results and error code 2000 show an empty
 * view; other errors show an error view.
 */
package com.obvizo.obvizo.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.adapter.LiveInfoAdapter;
import com.obvizo.obvizo.base.BaseActivity;
import com.obvizo.obvizo.dialog.CustomDialog;
import com.obvizo.obvizo.model.LiveInfo;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.view.EmptyViewHelper;
import com.obvizo.obvizo.view.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class SearchActivity extends BaseActivity {
    RelativeLayout titleLayout;
    EditText searchInput;
    FlowLayout historyFlow;
    GridView liveGrid;
    RelativeLayout latelyLayout;
    TextView deleteButton;
    ImageView clearButton;
    TextView resultText;

    /**
     * Recent keywords, newest first and without duplicates; addHistory keeps that order.
     */
    List<String> historyKeywords;
    /**
     * Backs the grid adapter. It is cleared and refilled in place so that the adapter keeps the
     * same list.
     */
    List<LiveInfo> liveList;
    EmptyViewHelper errorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From Lollipop on, the window draws behind a transparent status bar. The title bar is
        // therefore padded by the status bar height, and its height grows to that plus 45 dp.
        // titleLayout must already be found when super.onCreate returns.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window win = getWindow();
            win.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            win.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            win.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            win.setStatusBarColor(Color.TRANSPARENT);
            titleLayout.setPadding(0, DisplayUtil.getStatusBarHeight(this), 0, 0);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    DisplayUtil.getStatusBarHeight(this) + DisplayUtil.dp2px(this, 45));
            titleLayout.setLayoutParams(params);
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_search;
    }

    @Override
    protected void initView() {
        titleLayout = findViewById(R.id.rlTitle);
        searchInput = findViewById(R.id.etSearch);
        historyFlow = findViewById(R.id.flView);
        liveGrid = findViewById(R.id.gvLive);
        latelyLayout = findViewById(R.id.rlLately);
        deleteButton = findViewById(R.id.tvDelete);
        clearButton = findViewById(R.id.ivClear);
        resultText = findViewById(R.id.tvSearchResult);
        errorView = new EmptyViewHelper(this, findViewById(R.id.errorLayout));
    }

    @Override
    protected void initData() {
        // History is stored as a JSON array of unique entries, newest first, since a string set
        // reads back in no order; a set saved by an older version is still read. A missing key
        // leaves the list empty.
        historyKeywords = new ArrayList<>();
        try {
            historyKeywords.addAll(Arrays.asList(new Gson().fromJson(SpHelper.getInstance().getString("SP_LATELY_SEARCH_DATA", "[]"), String[].class)));
        } catch (ClassCastException e) {
            historyKeywords.addAll(SpHelper.getInstance().getStringSet("SP_LATELY_SEARCH_DATA", null));
        }
        liveList = new ArrayList<>();
        liveGrid.setAdapter(new LiveInfoAdapter(this.liveList));
    }

    @Override
    protected void initListener() {
        super.initListener();
        //监听搜索
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the search action is handled. Returning true consumes it, while an empty
                // field shows a toast and lets the event pass.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (searchInput.getText().length() != 0) {
                        search();
                        return true;
                    } else {
                        showToast("请输入搜索内容");
                    }
                }
                return false;
            }
        });
        //监听输入
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //过滤特殊字符
                String str = searchInput.getText().toString().replaceAll("[^\\u4E00-\\u9FA5a-zA-Z0-9]", "");
                // Keeps only CJK ideographs in the range U+4E00 to U+9FA5, ASCII letters and
                // digits; for example, "ab c!" becomes "abc". setText calls this watcher again,
                // but the filtered text is then unchanged, so the replacement stops after one
                // round.
                if (!searchInput.getText().toString().equals(str)) {
                    searchInput.setText(str);
                    if (str.length() >= 1) {
                        // The cursor is placed after the last kept character so that typing
                        // continues at the end.
                        searchInput.setSelection(str.length()); //光标移动到最后
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        //监听清除搜索记录
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(SearchActivity.this);
                builder.setTitle("是否确定清除搜索记录?");
                builder.setHeader("提示");
                // The negative-button slot carries the confirming action: it clears the list,
                // saves the empty list and hides the history section.
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                        historyKeywords.clear();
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
        //监听清空输入
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                searchInput.setText("");
            }
        });
    }

    @Override
    protected void onLoad() {
        // Shows the history loaded in initData.
        this.refreshHistory();
    }

    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvClose:
                this.finish();
                break;
        }
    }

    public void addHistory(String keyword) { //删除重复的
        // Removes every entry equal to keyword, stepping i back so that the entry shifted into
        // slot i is checked too, then inserts the keyword first. For example, ["x", "a", "y"] plus
        // "a" becomes ["a", "x", "y"].
        for (int i = 0; i < historyKeywords.size(); i++) {
            if (historyKeywords.get(i).equals(keyword)) {
                historyKeywords.remove(i);
                i--;
            }
        }
        historyKeywords.add(0, keyword);
    }

    public void refreshHistory() {
        // The tags are rebuilt from scratch on every call, so the row always matches the list
        // order. An empty list hides the whole section.
        historyFlow.removeAllViews();
        if (historyKeywords.size() == 0) {
            latelyLayout.setVisibility(View.GONE);
            return;
        }
        latelyLayout.setVisibility(View.VISIBLE);
        for (String keyword : historyKeywords) {
            historyFlow.addView(createHistoryTag(keyword));
        }
    }

    public void saveHistory() {
        // LinkedHashSet keeps the list order when converting, and the JSON array keeps it when
        // saved; apply writes asynchronously.
        Set<String> data = new LinkedHashSet<>();
        data.addAll(historyKeywords);
        SpHelper.getInstance().putString("SP_LATELY_SEARCH_DATA", new Gson().toJson(data)).apply();
    }

    public View createHistoryTag(String keyword) {
        TextView tv = new TextView(this);
        tv.setText(keyword);
        tv.setGravity(Gravity.CENTER);
        tv.setTextColor(getResources().getColor(R.color.textcolor1));
        // Tags are 60 to 80 dp wide with one ellipsized line, and right and bottom margins of 10
        // dp space them in the flow layout.
        tv.setMaxWidth(DisplayUtil.dp2px(this, 80));
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        int padding = DisplayUtil.dp2px(this, 5);
        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        lp.setMargins(0, 0, padding * 2, padding * 2);
        tv.setLayoutParams(lp);
        tv.setTextSize(14);
        tv.setPadding(padding * 2, padding, padding * 2, padding);
        tv.setMinWidth(DisplayUtil.dp2px(this, 60));
        tv.setBackgroundResource(R.drawable.shape_rect_black_r4_hollow);
        tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                TextView tv = (TextView) view;
                // Setting the text first lets search read the keyword from the field as usual, so
                // a tapped tag moves to the front of the history.
                searchInput.setText(tv.getText());
                search();
            }
        });
        return tv;
    }

    public void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)
                getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchInput.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The history is updated, saved and redrawn before the request, and the request reads the
     * field again.
     */
    public void search() {
        hideKeyboard();
        addHistory(searchInput.getText().toString());
        saveHistory();
        refreshHistory();
        requestSearch(searchInput.getText().toString());
    }

    public void requestSearch(final String keyword) {
        resultText.setText("关于 " + keyword + " 的搜索结果");
        // Old results are cleared and the empty or error view is reset before the request, so a
        // failed search never shows the previous keyword's items.
        liveList.clear();
        ((LiveInfoAdapter) liveGrid.getAdapter()).notifyDataSetChanged();
        errorView.reset();
        HttpManage.request(HttpManage.createApi().searchLive(keyword), this, false,
                new HttpManage.ResultListener() {
                    @Override
                    public void success(Object data) {
                        handleResults((List<LiveInfo>) data);
                    }

                    @Override
                    public void error(int code, String error) {
                        // Code 2000 is treated as no results rather than as a network failure.
                        if (code == 2000) {
                            resultText.setVisibility(View.VISIBLE);
                            errorView.showEmpty("没有搜索到关于“" + keyword + "”的内容", null, R.mipmap.icon_no_search);
                        } else {
                            errorView.showError(error, R.mipmap.icon_no_network);
                        }
                    }

                    public void handleResults(List<LiveInfo> lst) {
                        // Refills the list in place instead of assigning a new one, because the
                        // adapter was built on this list.
                        liveList.clear();
                        liveList.addAll(lst);
                        ((LiveInfoAdapter) liveGrid.getAdapter()).notifyDataSetChanged();
                        // The result heading is shown either way, and an empty list gets the same
                        // empty view as code 2000.
                        if (liveList.size() == 0) {
                            resultText.setVisibility(View.VISIBLE);
                            errorView.showEmpty("没有搜索到关于“" + keyword + "”的内容", null, R.mipmap.icon_no_search);
                        } else {
                            resultText.setVisibility(View.VISIBLE);
                            errorView.hide();
                        }
                    }
                });
    }
}
