/*
 * Runs startup checks behind a splash layout: onCreate creates the database, loads the shared
 * session, starts a timer that fires every second after a one-second wait, and sends the version
 * request at once. onSuccess only records what a reply asks for in needUpdate, stopDataStale and
 * nodeDbVersion, and stores the arrival settings. onFinished reads those flags to show a dialog,
 * start a stop reload or call proceedIfReady. Both request methods share the requesting flag and
 * the single apiTask field, so a new request can start only after onFinished has cleared
 * requesting.
 */
package com.renrilor.bus;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.renrilor.bis.database.DatabaseManager;
import com.renrilor.bis.database.StopDataV1;
import com.renrilor.bis.http.ApiRequestTask;
import com.renrilor.bis.http.ResultCallback;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Splash screen that gates startup. It asks for version info (request type 8), reloads the stop
 * list (type 1) when the server's stop DB version differs from the saved one, then routes to the
 * main screen or to login. Only one request runs at a time, and onFinished chains each step to the
 * next.
 */
public class LauncherActivity extends AppCompatActivity implements ResultCallback<String> {
    /**
     * proceedIfReady will not move on while this is true; onCreate sets it before the first
     * request.
     */
    boolean splashShowing = true;
    TimerTask splashTask;
    Timer timer;
    private SessionStore session; // セッション管理
    private ApiRequestTask apiTask;

    private boolean needUpdate = false; // バージョンアップ通知フラグ
    private boolean stopDataStale = false; // バス停情報更新フラグ
    /**
     * Kept from the version reply so the stop reload can save it as the local version once the new
     * stops are committed.
     */
    private String nodeDbVersion = ""; // 更新後のバス停情報DBバージョン

    /**
     * Set by each request method and cleared in onFinished; while it is set, further request calls
     * return without sending.
     */
    private boolean requesting = false; // 問い合わせ中
    /**
     * 8 for the version request, 1 for the stop list; onSuccess uses it to decide how to read the
     * reply body.
     */
    private int requestType = 0;        // 問い合わせ種類

    private void startLogin() {
        // ログイン画面を開く
        Intent intent = new Intent(this, LoginActivity.class);
        // Request code 2 is matched in onActivityResult, which opens the main screen when the
        // login screen returns.
        startActivityForResult(intent, 2);
    }

    private void openMain() {
        // MainActivityを開く
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Finishing the launcher after starting the main screen keeps it out of the back stack, so
        // Back from the main screen does not show the splash again.
        finish();
    }

    /**
     * Does nothing while a request or an update is pending. onFinished calls it again once those
     * steps are done.
     */
    final void proceedIfReady() {
        // 各処理完了時に呼ばれる
        if(splashShowing) return;	        // 初期化中

        if(requesting) return;        // バージョン・バス停照会
        if(needUpdate) return;        // バージョンアップ
        if(stopDataStale) return;	// バス停データ更新

        // Reached only when all four flags are clear, so the session alone decides the
        // destination.
        if(session.isLoggedIn()) {
            // ログイン済なのでメイン画面へ
            openMain();
        } else {
            // 未ログインなのでログイン画面へ
            startLogin();
        }
    }

    private void requestVersion() {
        // バージョンとバス停データベース更新情報を取得
        if (requesting) return;

        // Cancels any earlier task still held in apiTask before the field is replaced.
        cancelRequest();

        requestType = 8;
        requesting = true;
        apiTask = new ApiRequestTask(this,1,1);
        // Request type 8 needs no keyword, location, stop, route or session key, so every other
        // argument is null; the stop list request below is built the same way.
        String apiUrl = ApiRequestTask.buildApiUrl(
                8,
                null, null, null, null, null);
        apiTask.execute(apiUrl);
    }

    private void requestStopList() {
        // バス情報データを取得
        if (requesting) return;

        cancelRequest();

        requestType = 1;
        requesting = true;
        apiTask = new ApiRequestTask(this,1,1);
        String apiUrl = ApiRequestTask.buildApiUrl(
                1,
                null, null, null, null, null);
        apiTask.execute(apiUrl);
    }

    @Override
    public void onFailure(String errorMessage) {
        // 問い合わせエラー
        Toast.makeText(this,errorMessage,Toast.LENGTH_SHORT).show();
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

            // Any positive code is a server error, and only its message is shown; code 0 goes on
            // to the body. A code that is not a number throws and is handled by the catch below.
            if(Integer.parseInt(code) > 0) {
                // エラー結果の場合
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            } else {
                if(requestType == 8) {
                    // バージョンとバス停データベース更新情報
                    String localDbVersion = session.getStopListVersion();
                    JSONObject jbody = json.getJSONObject("body");
                    // The value is not kept, but getString throws when the key is missing, so a
                    // reply without it ends in the catch.
                    jbody.getString("version");
                    String update = jbody.getString("update");
                    nodeDbVersion = jbody.getString("nodeDbVer");

                    // The arrival settings are saved before the flags below are set, so they are
                    // stored even when an update dialog or a stop reload follows.
                    int arriveScaleSec = jbody.getInt("scaleSec");
                    int arriveScaleText = jbody.getInt("scaleText");
                    int arriveRefreshSec = jbody.getInt("refreshSec");

                    // 到着時間データをセッションに保存
                    session.saveArriveSettings(this,arriveScaleSec,
                            arriveScaleText, arriveRefreshSec);

                    // equals is case-sensitive, so any value other than exactly "N", for example
                    // "Y" or "n", counts as needing an update.
                    if(!update.equals("N")) {
                        // バージョンアップが必要
                        needUpdate = true;
                    }

                    // Plain string inequality: any difference, newer or older, marks the stop data
                    // for reload.
                    if(!nodeDbVersion.equals(localDbVersion)) {
                        // バス停DB更新必要
                        stopDataStale = true;
                    }
                } else if(requestType == 1) {
                    // バス停データ取得
                    SQLiteDatabase db = DatabaseManager.getInstance().getHelper().getWritableDatabase();

                    // Deleting every stored stop and inserting the new list happen in one
                    // transaction; if anything throws before setTransactionSuccessful,
                    // endTransaction rolls the transaction back.
                    db.beginTransaction();
                    try {
                        Log.e("StopList Update", "!!!!delete Start!!!!\n");
                        List<StopDataV1> stopList = DatabaseManager.getInstance().getHelper().getAllStops();
                        for (StopDataV1 stopData : stopList) {
                            DatabaseManager.getInstance().getHelper().deleteStop(stopData);
                        }

                        Log.e("StopList Update", "!!!!delete End!!!!\n");

                        Log.e("StopList Update", "!!!!insert Start!!!!\n");

                        JSONObject jbody = json.getJSONObject("body");
                        // Each entry must carry stopCd, stopNm, lati and longi; a missing or
                        // mistyped field throws, and the whole reload is rolled back.
                        JSONArray jstop = jbody.getJSONArray("list");

                        for (int i = 0; i < jstop.length(); i++) {
                            JSONObject entry = jstop.getJSONObject(i);

                            StopDataV1 stopData = new StopDataV1();

                            stopData.setCode(entry.getString("stopCd"));
                            stopData.setName(entry.getString("stopNm"));
                            stopData.setLatitude(entry.getDouble("lati"));
                            stopData.setLongitude(entry.getDouble("longi"));

                            DatabaseManager.getInstance().getHelper().addStop(stopData);
                        }
                        db.setTransactionSuccessful();
                    } finally {
                        db.endTransaction();
                    }

                    Log.e("StopList Update", "!!!!insert End!!!!\n");

                    // 成功したらUpdateが不要となる。
                    stopDataStale = false;
                    // Saved only after the commit, so when the reload fails the old version stays
                    // and the next version check asks for the stops again.
                    session.saveStopListVersion(this,nodeDbVersion);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A reply that can't be read ends the reload; the next launch asks again.
            stopDataStale = false;
        }
    }

    @Override
    public void onFinished() {
        // 問い合わせ完了
        requesting = false;
        cancelRequest();

        // An update takes priority over a stop reload. The reload's own onFinished pass comes back
        // here with stopDataStale cleared and then reaches proceedIfReady.
        if(needUpdate) {
            // バージョンアップがあったらダイアログを出す
            splashTask.cancel();
            new AlertDialog.Builder(this)
                    .setTitle(R.string.empty)
                    .setMessage(R.string.need_version_update)
                    .setPositiveButton(R.string.ok, new UpdateRequiredListener(this))
                    .create().show();
        } else if(stopDataStale) {
            // バス停更新が必要だったら更新にいく
            requestStopList();
        } else {
            // 特に更新が必要な情報がなかったらすぐログイン状態を確認して先に進む
            proceedIfReady();
        }
    }

    @Override
    public NetworkInfo getNetworkInfo() {
        // ネットワーク接続情報を取得
        ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active.
        return manager.getActiveNetworkInfo();
    }

    public void cancelRequest() {
        // 実行中のリクエストを中止
        if(apiTask != null) {
            apiTask.cancel(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so any return from the login screen, including a cancel,
        // leads to the main screen.
        if (requestCode == 2) {
            // メイン画面に移動
            openMain();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // データベース生成
        DatabaseManager.initialize(this);

        // スプラッシュを表示
        setContentView(R.layout.activity_launcher);

        // セッション読み込み
        session = SessionStore.getInstance();
        // Loaded before requestVersion, whose reply handler reads the stored stop list version
        // from it.
        session.loadSession(this);

        // バージョン情報やバス停情報を更新
        splashTask = new LauncherTimerTask(this);
        timer = new Timer();
        long delay = 1000; // 最初の実行までの待ち時間(ms)
        long time = 1000;  // 繰り返しの間隔(ms)

        // The first timer run comes one second after the request is sent; the request does not
        // wait for the timer.
        timer.schedule(splashTask, delay, time);
        splashShowing = true;
        requestVersion();
    }
}
