/*
 * Lets the user search videotapes by keyword and keeps a history of recent search terms, shown as
 * tappable chips. initView binds the views. initData loads the saved history from
 * SharedPreferences and attaches an adapter over the shared videotapes list. onLoad then draws the
 * chips. onCreate reads titleLayout after super.onCreate returns, so it relies on initView having
 * bound that view by then. Every search, typed or tapped from a chip, goes through doSearch: it
 * moves the term to the front of the history, saves it, redraws the chips, and then calls search,
 * which refills videotapes from the server.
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvizo.obvizo.R;
import com.obvizo.obvizo.adapter.VideotapeAdapter;
import com.obvizo.obvizo.base.BaseActivity;
import com.obvizo.obvizo.dialog.CustomDialog;
import com.obvizo.obvizo.model.Videotape;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.util.DisplayUtil;
import com.obvizo.obvizo.util.UserManager.SpHelper;
import com.obvizo.obvizo.view.EmptyViewHelper;
import com.obvizo.obvizo.view.FlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * 搜索录像_Activity
 */

public class SearchVideotapeActivity extends BaseActivity
{

    RelativeLayout titleLayout;
    RelativeLayout latelyLayout;
    EditText searchEdit;
    FlowLayout historyFlow;
    ListView listView;
    ImageView clearButton;
    TextView resultText;
    TextView deleteText;

    EmptyViewHelper errorView;
    /**
     * The adapter is built over this exact list. search clears and refills it in place, so
     * assigning a new list would leave the adapter showing the old one.
     */
    List<Videotape> videotapes;
    /**
     * Ordered newest first: addLately inserts at index 0, and showLately draws the chips in list
     * order.
     */
    List<String> latelyList;

    @Override
    protected int getLayoutId()
    {
        return R.layout.activity_search_videotape;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // On Lollipop and later the window draws under a transparent status bar. The title bar is
        // therefore pushed down by the status bar height and grows to that height plus 45dp. For
        // example, a 63px status bar on a 3x screen gives 63 + 135 = 198px.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.setStatusBarColor(Color.TRANSPARENT);

            titleLayout.setPadding(0, DisplayUtil.getStatusBarHeight(this), 0, 0);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DisplayUtil.getStatusBarHeight(this) + DisplayUtil.dp2px(this, 45));
            titleLayout.setLayoutParams(lp);
        }
    }

    @Override
    protected void initView()
    {
        titleLayout = findViewById(R.id.rlTitle);
        searchEdit = findViewById(R.id.etSearch);
        historyFlow = findViewById(R.id.flView);
        listView = findViewById(R.id.lvData);
        latelyLayout = findViewById(R.id.rlLately);
        deleteText = findViewById(R.id.tvDelete);
        clearButton = findViewById(R.id.ivClear);
        resultText = findViewById(R.id.tvSearchResult);

        errorView = new EmptyViewHelper(this, findViewById(R.id.errorLayout));
    }

    @Override
    protected void initData()
    {
        // Saved as a JSON array, newest first, since a string set reads back in no order; a set
        // saved by an older version is still read.
        latelyList = new ArrayList<String>();

        try
        {
            // If nothing has been saved yet, the default "[]" parses to an empty array, so the
            // history starts empty.
            latelyList.addAll(Arrays.asList(new Gson().fromJson(SpHelper.getInstance().getString("SP_LATELY_SEARCH_VIDEOTAPE_DATA", "[]"), String[].class)));
        }
        catch (ClassCastException e)
        {
            latelyList.addAll(SpHelper.getInstance().getStringSet("SP_LATELY_SEARCH_VIDEOTAPE_DATA", null));
        }

        videotapes = new ArrayList<Videotape>();
        listView.setAdapter(new VideotapeAdapter(this, videotapes));
    }

    @Override
    protected void initListener()
    {
        super.initListener();
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Returns true only when a search actually starts. Empty text shows a toast and
                // returns false, and so does any other IME action.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    if (searchEdit.getText().length() == 0)
                    {
                        showToast("请输入搜索内容");
                    }
                    else
                    {
                        doSearch();
                        return true;
                    }
                }

                return false;
            }
        });

        searchEdit.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Removes every character outside the CJK ideograph range U+4E00–U+9FA5, ASCII
                // letters and digits. For example, "a b!1" becomes "ab1".
                String rs = searchEdit.getText().toString().replaceAll("[^\\u4E00-\\u9FA5a-zA-Z0-9]", "");

                if (!searchEdit.getText().toString().equals(rs))
                {
                    // setText fires this listener again, but on that pass the text already equals
                    // rs, so it stops there. The cursor is moved to the end because setText resets
                    // it.
                    searchEdit.setText(rs);
                    if (rs.length() >= 1)
                    {
                        searchEdit.setSelection(rs.length());
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        deleteText.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                CustomDialog.CustomDialogBuilder builder = new CustomDialog.CustomDialogBuilder(SearchVideotapeActivity.this);
                builder.setTitle("是否确定清除搜索记录?");
                builder.setHeader("提示");
                // The negative button carries the confirm label and does the clearing; the
                // positive button only cancels. Saving the emptied list writes "[]".
                builder.setNegativeButton("确定", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                        latelyList.clear();
                        saveLatelyToPrefs();
                        latelyLayout.setVisibility(View.GONE);
                    }
                });
                builder.setPositiveButton("取消", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        dialog.cancel();
                    }
                });
                builder.create().show();
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                searchEdit.setText("");
            }
        });
    }

    @Override
    protected void onLoad()
    {
        showLately();
    }

    public void onClick(View v)
    {
        int id = v.getId();

        if (id == R.id.tvClose)
        {
            finish();
        }
    }

    /**
     * Removes every copy of str, and steps i back after each removal so the element that shifts
     * into slot i is also checked. It then puts str at the front. For example, ["b","a","b"] plus
     * "b" becomes ["b","a"]. There is no size limit, and nothing is saved here; doSearch saves
     * afterwards.
     */
    public void addLately(String str)
    {

        for (int i = 0; i < latelyList.size(); i++)
        {

            if (latelyList.get(i).equals(str))
            {
                latelyList.remove(i);
                i--;
            }
        }

        latelyList.add(0, str);
    }

    /**
     * Rebuilds all chips from scratch on each call, so it is safe to call again after any change
     * to latelyList.
     */
    public void showLately()
    {
        //清空搜索内容
        historyFlow.removeAllViews();

        if (latelyList.size() == 0)
        {
            latelyLayout.setVisibility(View.GONE);
        }
        else
        {
            latelyLayout.setVisibility(View.VISIBLE);

            for (String str : latelyList)
            {
                historyFlow.addView(createLatelyView(str));
            }
        }
    }

    public void saveLatelyToPrefs()
    {
        // The set drops duplicate entries before saving and keeps the list order, which the JSON
        // array keeps too. commit() writes synchronously.
        LinkedHashSet set = new LinkedHashSet();
        set.addAll(latelyList);
        SpHelper.getInstance().putString("SP_LATELY_SEARCH_VIDEOTAPE_DATA", new Gson().toJson(set)).commit();
    }

    public View createLatelyView(String str)
    {
        TextView textView = new TextView(this);
        textView.setText(str);
        textView.setGravity(Gravity.CENTER);
        textView.setTextColor(getResources().getColor(R.color.textcolor1));
        textView.setMaxWidth(DisplayUtil.dp2px(this, 80));
        textView.setMaxLines(1);
        textView.setEllipsize(TextUtils.TruncateAt.END);

        // px5 is 5dp. Each chip gets 10dp horizontal and 5dp vertical padding, a 10dp gap to the
        // right and below, and a width between 60dp and 80dp.
        int px5 = DisplayUtil.dp2px(this, 5);

        ViewGroup.MarginLayoutParams lp = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, px5 * 2, px5 * 2);
        textView.setLayoutParams(lp);
        textView.setTextSize(14);
        textView.setPadding(px5 * 2, px5, px5 * 2, px5);
        textView.setMinWidth(DisplayUtil.dp2px(this, 60));
        textView.setBackgroundResource(R.drawable.shape_rect_black_r4_hollow);
        // A tap copies the chip text into the search box, which passes through the character
        // filter, and then searches. This moves the term to the front of the history.
        textView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                searchEdit.setText(((TextView) v).getText());
                doSearch();
            }
        });
        return textView;
    }

    public void hideKeyboard()
    {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchEdit.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * The history is saved and redrawn before the request is sent, so a term is recorded even if
     * the search then fails.
     */
    public void doSearch()
    {
        hideKeyboard();
        addLately(searchEdit.getText().toString());
        saveLatelyToPrefs();
        showLately();

        search(searchEdit.getText().toString());
    }

    public void search(final String key)
    {
        resultText.setText("关于 " + key + " 的搜索结果");

        // Old results are cleared and the adapter is told at once, so they do not stay on screen
        // behind the loading state.
        videotapes.clear();
        ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
        errorView.showLoading();

        HttpManage.request(HttpManage.createApi().lx_list(null, 1, key, null), this, false, new HttpManage.ResultListener<List<Videotape>>()
        {
            @Override
            public void success(List<Videotape> list)
            {
                // Each success replaces the whole list. An empty result shows the empty state with
                // the keyword quoted.
                videotapes.clear();
                videotapes.addAll(list);
                ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                if (videotapes.size() == 0)
                {
                    resultText.setVisibility(View.VISIBLE);
                    errorView.showEmpty("没有搜索到关于“" + key + "”的内容", null, R.mipmap.icon_no_search);
                }
                else
                {
                    resultText.setVisibility(View.VISIBLE);
                    errorView.hide();
                }
            }

            @Override
            public void error(int code, String msg){
                // Error code 2000 is shown as an empty result, the same way as a successful empty
                // list. Any other code shows the server message with the no-network icon and
                // leaves resultText as it was.
                if (code == 2000) {
                    resultText.setVisibility(View.VISIBLE);
                    errorView.showEmpty("没有搜索到关于“" + key + "”的内容", null, R.mipmap.icon_no_search);
                }else{
                    errorView.showError(msg, R.mipmap.icon_no_network);
                }
            }
        });
    }

}
