/*
 * Shows the stops of one bus line and, for one stop of it, its next two buses, reloading those
 * arrivals on a timer. search, updateBookmark and renewSession share the searching flag, the
 * single apiTask and the last* fields that keep their arguments. onSuccess never sends a request
 * itself: it sets requestType, needLogin and lastMode, and onFinished reads them to renew the
 * session, resend, or hide the progress view and schedule the next reload. searchType, not the
 * request mode, picks how a reply's list is shown: 5 fills the stop list, and 6 fills the arrival
 * panel for the stop at selectedIndex.
 */
package com.renrilor.bus;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;
import com.renrilor.bis.http.ApiRequestTask;
import com.renrilor.bis.http.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class LineResultActivity extends AppCompatActivity implements View.OnClickListener, ResultCallback<String> {
    private FrameLayout progressView;
    private ApiRequestTask apiTask;
    private TextView titleBar;
    private LinearLayout mainFrame;
    private TextView mainTitle;
    private ImageButton bookmarkButton;
    private ImageButton descriptionButton;
    private TextView descriptionView;
    private ListView mainList;
    private ResultAdapter mainAdapter;

    private LinearLayout subFrame;
    private TextView subTitle;
    private ListView subList;
    private ResultAdapter subAdapter;

    /**
     * Replaced by the stop list reply; the arrival branch of onSuccess reads the stop name from
     * the row at selectedIndex.
     */
    JSONArray mainData = new JSONArray();        // バス路線データ
    private JSONArray subData = new JSONArray(); // バス到着データ

    /**
     * Sent as the route argument of the first request and as the code of bookmark updates.
     */
    String lineCode = "";                     // BISコード
    private String lineTitle = "";            // 路線名称
    private boolean bookmarked = false;       // ブックマーク済フラグ
    private String lineDescription = "";      // 路線説明文

    /**
     * Mode of the last shown result. Only 6 makes onFinished and the description toggle schedule
     * an arrival reload, and closing the sub panel resets it to 5.
     */
    private int lastMode = -1;                // 直前の表示モード
    /**
     * Set to 5 in onCreate; onSuccess uses it, not requestType, to pick the display branch and the
     * empty-list message.
     */
    int searchType = -1;                      // 検索タイプ
    /**
     * Index into mainData of the stop whose arrivals are shown.
     */
    int selectedIndex = 0;                    // 選択行
    /**
     * Time of the last accepted click, used by the 300 ms repeat guard in onClick.
     */
    long lastClickTime = 0;                   // 最終クリック時間
    /**
     * Arrivals this many seconds away or more are shown as the capped over-limit text built from
     * timeLimit.
     */
    private int arriveThreshold = 0;          // 警告するバス到着時間(秒)
    /**
     * Delay between arrival reloads; it is multiplied by 1000 for Handler.postDelayed.
     */
    private int refreshSec = 0;               // 自動更新間隔(秒)
    private int timeLimit = 0;                // 時間表示制限(秒)
    /**
     * Non-null only while a reload may be pending; every cancel path removes refreshRunnable and
     * sets this to null.
     */
    Handler mHandler;
    Runnable refreshRunnable = new LineStopRunnable(this);

    private AdapterView.OnItemClickListener itemClickListener = new LineResultItemClickListener(this);

    /**
     * True from the moment a request method sends until onFinished runs; all three request methods
     * return at once while it is set.
     */
    boolean searching = false; // 問い合わせ中
    /**
     * Tells onFinished what to resend: 6 is the bookmark update, any other positive value goes
     * through search, and -1 means nothing is pending.
     */
    private int requestType = -1;
    private String lastKeyword = null;
    private LatLng location = null;
    private String lastCode = null;
    private String lastRouteId = null;
    private String lastBookmarkType = null;
    private String lastBookmarkAction = null;
    /**
     * Set when a reply's code is 2 or 4; onFinished then renews the session, and the renewal reply
     * clears it.
     */
    private boolean needLogin = false;

    /**
     * The arguments are kept so onFinished can resend the same request after renewal. The session
     * key is read when the URL is built, so a resend uses the renewed key.
     */
    final void search(int mode,  String keyword, LatLng location,
                String stopCode, String routeId) {
        // 問い合わせを実行
        if (searching) return;

        // Cancels any earlier task before apiTask is replaced.
        cancelTask();
        searching = true;
        // The progress view stays visible through renewals and resends. It is hidden only in
        // onFailure or when onFinished has nothing left to send.
        progressView.setVisibility(View.VISIBLE);

        requestType = mode;
        lastKeyword = keyword;
        this.location = location;

        lastCode = stopCode;
        lastRouteId = routeId;

        apiTask = new ApiRequestTask(this,1,1);
        String apiUrl = ApiRequestTask.buildApiUrl(
                mode, keyword, location, stopCode, routeId,
                SessionStore.getInstance().getSessionKey());
        apiTask.execute(apiUrl);
    }

    /**
     * Three bands are checked in order, so anything under 60 seconds always gets the soon text,
     * even when arriveThreshold is lower. From arriveThreshold up, the shown time is timeLimit,
     * not sec: with timeLimit 5400, any such arrival gives "1h 30m" inside arrive_time_over. Below
     * the threshold, sec 3725 gives hour 1 and min 2, so "1h 2m", and sec 125 gives "2m". Leftover
     * seconds are dropped, so 3630 gives just "1h".
     */
    private String formatArrivalTime(int sec) {
        // 到着時間表記をフォーマット
        if(sec < 60) {
            // 1分以内なので「まもなく到着」にする
            return getString(R.string.arrive_time_soon);
        } else if(sec >= arriveThreshold) {
            // 一定時間以上はXX時間XX分以上後にする
            int hour = timeLimit / 3600;
            int min = (timeLimit % 3600) / 60;

            StringBuilder timeSb = new StringBuilder();
            // Zero parts are left out, and the space is added only when an hour part comes before
            // the minutes.
            if(hour > 0) timeSb.append(hour).append("h");
            if(min > 0) {
                if(timeSb.length() > 0) timeSb.append(" ");
                timeSb.append(min).append("m");
            }
            return String.format(getString(R.string.arrive_time_over), timeSb.toString());
        } else {
            int hour = sec / 3600;
            int min = (sec % 3600) / 60;

            StringBuilder timeSb = new StringBuilder();
            if(hour > 0) timeSb.append(hour).append("h");
            if(min > 0) {
                if(timeSb.length() > 0) timeSb.append(" ");
                timeSb.append(min).append("m");
            }
            return timeSb.toString();
        }
    }

    /**
     * The bookmark parameters are set on the task rather than built into the URL. Storing
     * requestType 6 together with the type, code and action lets onFinished resend the change
     * after a session renewal.
     */
    private void updateBookmark(String type, String code, String setType) {
        // ブックマークを更新
        if (searching) return;

        cancelTask();
        searching = true;
        progressView.setVisibility(View.VISIBLE);

        requestType = 6;
        lastBookmarkType = type;
        lastCode = code;
        lastBookmarkAction = setType;

        apiTask = new ApiRequestTask(this,1,2);
        apiTask.setSettingParams(type, code, setType, SessionStore.getInstance().getSessionKey());
        String apiUrl = ApiRequestTask.addBookmarkUrl();
        apiTask.execute(apiUrl);
    }

    /**
     * Used only for session renewal. requestType is left untouched, so once the new key is saved,
     * onFinished resends the request that failed.
     */
    private void renewSession() {
        // 再ログインしてセッションを更新
        if (searching) return;

        cancelTask();
        searching = true;
        progressView.setVisibility(View.VISIBLE);

        SessionStore session = SessionStore.getInstance();

        apiTask = new ApiRequestTask(this,1,2);
        // Logs in again with the credentials held by the session; onSuccess stores the sessionKey
        // from the reply.
        apiTask.setLoginParams(session.getEmail(), session.getPassword(), session.getMemberType());
        String apiUrl = ApiRequestTask.loginUrl();
        apiTask.execute(apiUrl);
    }

    /**
     * Clearing requestType and needLogin keeps a following onFinished from resending or renewing.
     */
    @Override
    public void onFailure(String errorMessage) {
        // 問い合わせエラー
        needLogin = false;
        requestType = -1;
        progressView.setVisibility(View.GONE);
        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String result, String requestUrl, String postParams) {
        // 問い合わせ成功
        try  {
            // パースして結果を取得
            JSONObject json = new JSONObject(result);
            JSONObject jstatus = json.getJSONObject("result");
            String code = jstatus.getString("code");
            String message = jstatus.getString("message");

            // Any positive code is an error; zero goes on to read the body.
            if(Integer.parseInt(code) > 0) {
                // エラー結果の場合
                if(needLogin) {
                    // 再ログインに失敗したらセッションを破棄してエラーを表示
                    needLogin = false;
                    requestType = -1;
                    SessionStore.getInstance().clearSession(this);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }

                // For these two codes requestType is kept and no message is shown, so onFinished
                // renews the session and then sends the same request again.
                if(Integer.parseInt(code) == 2
                        || Integer.parseInt(code) == 4
                        ) {
                    // 必要に応じて再ログイン
                    needLogin = true;
                } else {
                    // その他のエラーはそのまま出す
                    needLogin = false;
                    requestType = -1;
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    return;
                }
            } else {
                // A bookmark save needs no display. -1 keeps onFinished from sending it again.
                if(requestType == 6 && !needLogin) {
                    // バス停検索(ブックマーク更新)の結果は表示しない
                    requestType = -1;
                    return;
                }

                // 結果body取得
                JSONObject jbody = json.getJSONObject("body");

                // The renewal reply carries the new session key. Clearing needLogin without
                // touching requestType makes onFinished resend the stored request.
                if(needLogin) {
                    String sessionKey = jbody.getString("sessionKey");
                    SessionStore.getInstance().saveSessionKey(this, sessionKey);
                    needLogin = false;

                    return;
                }

                // Cleared before the list is read, so a reply that throws below is not resent
                // either.
                requestType = -1;

                JSONArray jlist = jbody.getJSONArray("list");

                if(jlist.length() <= 0) {
                    // マッチする結果が一件もなかったらエラーメッセージ表示
                    String noDataMessage = "";
                    switch(searchType) {
                        case 5:
                            noDataMessage = getString(R.string.search_error_no_response);
                            break;
                        case 6:
                            noDataMessage = getString(R.string.search_error_no_arrive);
                            break;
                    }

                    Toast.makeText(this, noDataMessage, Toast.LENGTH_LONG).show();

                    // 結果行を閉じる
                    if(subFrame.getVisibility() == View.VISIBLE) {
                        // サブ画面が開いている場合はそちらだけを閉じる
                        subFrame.setVisibility(View.GONE);
                        // Setting 5 keeps onFinished from scheduling another arrival reload for a
                        // panel that is now closed.
                        lastMode = 5;
                    }

                    return;
                }

                switch (searchType) {
                    case 5:
                        // バス停一覧を表示
                        lastMode = searchType;
                        mainFrame.setVisibility(View.VISIBLE);
                        mainTitle.setText(lineTitle);

                        // The adapter is pointed at the new array and the whole list redraws;
                        // earlier rows are dropped.
                        mainData = jlist;
                        mainAdapter.items = mainData;
                        mainAdapter.notifyDataSetChanged();
                        break;
                    case 6:
                        // バスの到着時間を表示
                        lastMode = searchType;
                        // Read before the bus data so the panel title uses the selected stop; an
                        // index outside mainData throws into the catch.
                        JSONObject jstop = mainData.getJSONObject(selectedIndex);

                        // Rebuilt on each reply; the adapter keeps its old array until it is
                        // replaced below.
                        subData = new JSONArray();
                        if (jlist.length() <= 0) return;

                        JSONObject arrival = jlist.getJSONObject(0);
                        JSONObject jarrive;

                        // 結果
                        if (arrival.has("fstVehId") && arrival.getInt("fstVehId") > 0) {
                            jarrive = new JSONObject();
                            jarrive.put("fstVehId", arrival.getInt("fstVehId"));
                            jarrive.put("fstSn", arrival.getInt("fstSn"));
                            jarrive.put("fstTraTime", arrival.getInt("fstTraTime"));

                            subData.put(jarrive);
                        }
                        if (arrival.getInt("secndVehId") > 0) {
                            jarrive = new JSONObject();
                            jarrive.put("secndVehId", arrival.getInt("secndVehId"));
                            jarrive.put("secndSn", arrival.getInt("secndSn"));
                            jarrive.put("secndTraTime", arrival.getInt("secndTraTime"));

                            subData.put(jarrive);
                        }

                        // 結果を設定
                        if (subData.length() > 0) {
                            subFrame.setVisibility(View.VISIBLE);
                            subTitle.setText(jstop.getString("stopNm"));
                            subAdapter.items = subData;
                            subAdapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.search_error_no_arrive), Toast.LENGTH_LONG).show();
                        }

                        break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // An unreadable reply is not sent again.
            needLogin = false;
            requestType = -1;
        }
    }

    /**
     * Runs after every request. A pending renewal goes first, then a stored request is resent;
     * only when nothing is pending is the progress view hidden and the arrival reload rescheduled.
     */
    @Override
    public void onFinished() {
        // 問い合わせ完了
        searching = false;
        cancelTask();

        if(needLogin) {
            renewSession();
        } else {
            // Bookmark requests are resent through updateBookmark because their parameters travel
            // on the task, not in the URL that search builds.
            if (requestType == 6) {
                updateBookmark(lastBookmarkType, lastCode, lastBookmarkAction);
            } else if (requestType > 0) {
                search(requestType, lastKeyword, location, lastCode, lastRouteId);
            } else {
                // UIを有効化
                progressView.setVisibility(View.GONE);

                switch (lastMode) {
                    case 6:
                        // 到着時間表示中は一定時間後に再読み込み
                        if (mHandler != null) {
                            // Any reload already posted is removed first, so only one stays
                            // pending.
                            mHandler.removeCallbacks(refreshRunnable);
                            mHandler = null;
                        }

                        mHandler = new Handler();
                        // For example, refreshSec 30 posts the reload 30000 ms later.
                        mHandler.postDelayed(refreshRunnable, refreshSec * 1000);
                        break;
                }
            }
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // ネットワーク情報を取得
        ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        return manager.getActiveNetworkInfo();
    }

    /**
     * Returns true when it has opened the login screen, so the caller skips the action; false
     * means a session already exists.
     */
    public boolean ensureLogin() {
        // ログイン状態をチェックし、未ログインならログイン画面に移動
        if(!SessionStore.getInstance().isLoggedIn()) {
            startActivityForResult(new Intent(this,LoginActivity.class),2);
            return true;
        }
        return false;
    }

    public void cancelTask() {
        // 実行中のリクエストを中止
        if(apiTask != null) {
            apiTask.cancel(true);
        }
    }

    @Override
    public void finish() {
        // 画面を終了
        if(mHandler != null) {
            // Stops the pending reload so it cannot fire after the screen closes.
            mHandler.removeCallbacks(refreshRunnable);
            mHandler = null;
        }
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Destroyed with or without finish: no reload or request may go on.
        cancelTask();
        if(mHandler != null) {
            mHandler.removeCallbacks(refreshRunnable);
            mHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // 戻るボタンを押した場合
        if(mHandler != null) {
            // Back stops the arrival reload in both cases below.
            mHandler.removeCallbacks(refreshRunnable);
            mHandler = null;
        }

        // Closing the sub panel sets lastMode 5, so a later onFinished does not restart the arrival
        // reload.
        if(subFrame.getVisibility() == View.VISIBLE) {
            // サブ画面が開いている場合はそちらだけを閉じる
            subFrame.setVisibility(View.GONE);
            lastMode = 5;
        } else {
            super.onBackPressed();
        }
    }


    @Override
    public void onClick(View v) {
        // クリック判定
        if(System.currentTimeMillis() - lastClickTime < 300) {
            // A tap within 300 ms of the last accepted one is ignored; for example, a second tap
            // 200 ms later returns here.
            return;
        }

        // The time is recorded even when a request is running and the click is then dropped.
        lastClickTime = System.currentTimeMillis();

        if(searching) {
            return;
        }

        // Every accepted click stops the arrival reload. Only the description toggle restarts it
        // here; after a bookmark change the reload comes back through onFinished, because lastMode
        // stays 6.
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshRunnable);
            mHandler = null;
        }

        switch (v.getId()) {
            case R.id.ibtn_close:
                finish();
                break;
            case R.id.ibtn_down:
                onBackPressed();
                break;
            case R.id.ibtn_main_result_bookmark:
                // ログイン
                if(!ensureLogin()) {
                    // ログイン状態であれば
                    String state;
                    // The button state flips before the server call. "D" is sent when turning the
                    // bookmark off and "I" when turning it on, with type "R" and this line's code.
                    if (bookmarked) {
                        bookmarked = false;
                        bookmarkButton.setSelected(false);
                        state = "D";
                    }  else {
                        bookmarked = true;
                        bookmarkButton.setSelected(true);
                        state = "I";
                    }

                    // 保存したことを通知
                    updateBookmark("R", lineCode, state);
                }

                break;
            case R.id.ibtn_main_result_description:
                descriptionView.setVisibility(descriptionView.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
                // The reload removed above goes on while arrivals are shown.
                if (lastMode == 6) {
                    mHandler = new Handler();
                    mHandler.postDelayed(refreshRunnable, refreshSec * 1000);
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_line_result);

        progressView = findViewById(R.id.fl_progress);

        // 到着時間の閾値を設定
        arriveThreshold = SessionStore.getInstance().getArriveMaxSec();

        //----データ取得----
        timeLimit = SessionStore.getInstance().getArriveScaleTextSec();
        // These session values are read once here, so a value saved later is seen only by a new
        // instance of this screen.
        refreshSec = SessionStore.getInstance().getArriveRefreshSec();

        // タイトル領域
        findViewById(R.id.ibtn_close).setOnClickListener(this);
        findViewById(R.id.ibtn_down).setOnClickListener(this);
        titleBar = findViewById(R.id.tv_title_bar_title);

        // メイン領域
        mainFrame = findViewById(R.id.ll_main_result_frame);
        mainTitle = findViewById(R.id.tv_main_result_title);
        bookmarkButton = findViewById(R.id.ibtn_main_result_bookmark);
        bookmarkButton.setOnClickListener(this);
        descriptionButton = findViewById(R.id.ibtn_main_result_description);
        descriptionButton.setOnClickListener(this);
        descriptionView = findViewById(R.id.tv_main_result_description);
        descriptionView.setVisibility(View.GONE);

        // メインリスト
        mainList = findViewById(R.id.lv_main_result_list);

        // The main adapter starts on the same array object as mainData; onSuccess swaps both
        // together.
        mainAdapter = new ResultAdapter();
        mainAdapter.showStopNames = true;
        mainAdapter.items = mainData;
        mainList.setAdapter(mainAdapter);

        // リスト選択
        mainList.setOnItemClickListener(itemClickListener);

        // サブ領域
        subFrame = findViewById(R.id.ll_sub_result_frame);
        subTitle = findViewById(R.id.tv_sub_result_title);

        subList = findViewById(R.id.lv_sub_result_list);
        // The sub adapter keeps its own empty array until an arrival reply replaces it.
        subAdapter = new ResultAdapter();
        subAdapter.showStopNames = false;
        subList.setAdapter(subAdapter);

        Intent intent = getIntent();
        if(intent != null && intent.hasExtra("intent_line_result_mode")) {
            // Modes other than 1, 3, 4 and 8 leave the title bar unchanged.
            int mode = intent.getIntExtra("intent_line_result_mode", 1);

            switch(mode) {
                case 1:
                    titleBar.setText(R.string.main_title_main);
                    break;
                case 4:
                    titleBar.setText(R.string.navi_drawer_04);
                    break;
                case 3:
                    titleBar.setText(R.string.navi_drawer_03);
                    break;
                case 8:
                    titleBar.setText(R.string.navi_drawer_08);

                    // ブックマークはいらないのでインビジブル
                    bookmarkButton.setVisibility(View.INVISIBLE);
                    break;
            }
        }

        if(intent != null && intent.hasExtra("intent_line_result_code")) {
            searchType = 5;

            lineCode = intent.getStringExtra("intent_line_result_code");

            lineTitle = intent.getStringExtra("intent_line_result_title");
            mainTitle.setText(lineTitle);

            // ブックマーク設定
            bookmarked = intent.getBooleanExtra("intent_line_result_bookmark", false);
            bookmarkButton.setSelected(bookmarked);

            lineDescription = intent.getStringExtra("intent_line_result_description");
            descriptionView.setText(lineDescription);
            if (lineDescription.isEmpty()) descriptionButton.setEnabled(false);

            // The first request is mode 1, with the line code passed in the routeId slot.
            search(1,  null,
                    null, null, lineCode);
        } else {
            // Without a line code there is nothing to load, so the screen closes at once.
            finish();
        }
    }

    /**
     * Backs both lists from a JSONArray that the activity assigns directly; showStopNames selects
     * stop-name rows for the main list, or bus rows with times for the sub panel.
     */
    private class ResultAdapter extends BaseAdapter {
        private JSONArray items = new JSONArray();
        private boolean showStopNames = true;

        @Override
        public int getCount() {
            return items.length();
        }

        @Override
        public Object getItem(int position) {
            // Rows are not handed out as objects; callers work from the position and the
            // activity's arrays.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Row views are recycled, so each branch below sets the time view's visibility again.
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                v = inflater.inflate(R.layout.search_result_list_in_item, parent, false);
            }

            TextView tv_title = v.findViewById(R.id.tv_title);
            TextView tv_time = v.findViewById(R.id.tv_time);

            try {
                JSONObject jobj = items.getJSONObject(position);
                if (showStopNames) {
                    tv_title.setText(jobj.getString("stopNm"));
                    tv_time.setVisibility(View.GONE);
                } else {
                    tv_time.setVisibility(View.VISIBLE);
                    // A row with "fst" keys is the first bus and any other the second, matching
                    // the entries onSuccess adds.
                    if (jobj.has("fstVehId")) {
                        tv_title.setText(String.format(getString(R.string.arrive_first_title),
                                jobj.getInt("fstVehId")));
                        int arrive = jobj.getInt("fstTraTime");
                        tv_time.setText(formatArrivalTime(arrive));
                    } else {
                        tv_title.setText(String.format(getString(R.string.arrive_second_title),
                                jobj.getInt("secndVehId")));
                        int arrive = jobj.getInt("secndTraTime");
                        tv_time.setText(formatArrivalTime(arrive));
                    }

                }
            } catch (Exception e) {
                // An error in one row is printed, and the view is still returned.
                e.printStackTrace();
            }

            return v;
        }
    }
}
