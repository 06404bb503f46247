/*
 * Caches live match scores by id and keeps them fresh by polling while screens keep asking for
 * them. getMatchScore records the time of each ask and starts a fetch when the last load is older
 * than REFRESH_INTERVAL. refresh fetches the whole list, merges the changed entries into the map,
 * posts the map on EventBus if anything changed, and schedules the refresh runnable again. That
 * runnable fetches only if an ask came within the last three intervals, so polling dies out about
 * 30 s after the last ask.
 */
package com.obvizo.obvizo.util;

import android.os.Handler;
import android.os.Looper;

import com.obvizo.obvizo.model.EvenbusMessage;
import com.obvizo.obvizo.model.MatchScore;
import com.obvizo.obvizo.net.HttpManage;
import com.obvizo.obvizo.net.NetDisposableInterface;
import com.obvizo.obvizo.net.UrlConfig;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import io.reactivex.disposables.CompositeDisposable;

/**
 * The live scores of the matches (HttpApi.getMatchScore), fetched when asked for and then every
 * REFRESH_INTERVAL while they are asked for. A change posts EvenbusMessage(ACTION_SCORE_UPDATE, scores).
 */
public class MatchScoreManager implements NetDisposableInterface {

    public static final String ACTION_SCORE_UPDATE = "ACTION_SCORE_UPDATE";
    public static final String SCORE_PATH = "v1/score.json";
    public static final long REFRESH_INTERVAL = 10000L;

    private static MatchScoreManager instance;

    /**
     * Keyed by MatchScore.id. Entries are replaced when a score changes and are never removed.
     */
    Map<String, MatchScore> scores = new HashMap<>();
    CompositeDisposable disposables = new CompositeDisposable();
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Time of the last successful load. It is 0 before the first load, so the first ask always
     * fetches.
     */
    long loadTime;
    /**
     * Time of the most recent getMatchScore call.
     */
    long askTime;
    /**
     * True while a request is out, so that asks in the meantime do not start a second one.
     */
    boolean loading;

    /**
     * Example: with the last ask at 0 s, the runnable fires about 10 s after each load. At about
     * 10 s and 20 s it fetches again. At about 30 s the gap is no longer under 30,000 ms, so
     * polling stops until the next ask.
     */
    final Runnable refresh = new Runnable() {
        @Override
        public void run() {
            // keeps polling only while a screen still asks for scores
            if (System.currentTimeMillis() - askTime < 3 * REFRESH_INTERVAL)
                refresh();
        }
    };

    public static synchronized MatchScoreManager getInstance() {
        if (instance == null)
            instance = new MatchScoreManager();
        return instance;
    }

    /** The score known for the match, or null; starts a fetch when the known scores are old. */
    public MatchScore getMatchScore(String scoreId) {
        askTime = System.currentTimeMillis();
        if (!loading && askTime - loadTime > REFRESH_INTERVAL)
            refresh();
        return scoreId == null ? null : scores.get(scoreId);
    }

    public void refresh() {
        loading = true;
        // Removes any pending scheduled refresh, so that a direct call does not leave two polls
        // queued.
        handler.removeCallbacks(refresh);
        HttpManage.request(HttpManage.createApi().getMatchScore(UrlConfig.getBaseIP() + SCORE_PATH), this, false,
                new HttpManage.ResultListener<ArrayList<MatchScore>>() {
                    @Override
                    public void success(ArrayList<MatchScore> list) {
                        loading = false;
                        loadTime = System.currentTimeMillis();
                        boolean changed = false;
                        for (MatchScore score : list) {
                            MatchScore old = scores.get(score.id);
                            // A new id, or a changed home or visit score, counts as a change. An
                            // unchanged entry keeps its old object.
                            if (old == null || !old.home_score.equals(score.home_score) || !old.visit_score.equals(score.visit_score)) {
                                scores.put(score.id, score);
                                changed = true;
                            }
                        }
                        if (changed)
                            EventBus.getDefault().post(new EvenbusMessage(ACTION_SCORE_UPDATE, scores));
                        // The next poll is scheduled only after each answer, success or error, so
                        // there is never more than one request at a time.
                        handler.postDelayed(refresh, REFRESH_INTERVAL);
                    }

                    @Override
                    public void error(int code, String msg) {
                        loading = false;
                        handler.postDelayed(refresh, REFRESH_INTERVAL);
                    }
                });
    }

    @Override
    public CompositeDisposable getCompositeDisposable() {
        return disposables;
    }

    /**
     * This background poller does nothing with these callbacks, so failures pass silently.
     */
    @Override
    public void showToast(String msg) {
    }

    @Override
    public void showLoginExpires() {
    }
}
