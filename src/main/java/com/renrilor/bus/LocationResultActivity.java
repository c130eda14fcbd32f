/*
 * Shows the stops of one route as a vertical list, colours the line between rows by each stop's
 * trvStatus and draws a bus icon on the row nearest each bus. onCreate reads the code extra from
 * the intent and searches with it as routeId; each reply comes back through onSuccess, and
 * onFinished then picks the next step: a login, a repeat of the stored search, or hiding the
 * progress layer. A reply with code 2 or 4 triggers one login with the stored credentials and one
 * repeat of the search before the message is shown. After each reply with stops, refreshTask is
 * posted 5000 ms later, and the busy flag keeps a single request running at a time.
 */
package com.renrilor.bus;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.model.LatLng;

import com.renrilor.bis.http.ApiRequestTask;
import com.renrilor.bis.http.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public class LocationResultActivity extends AppCompatActivity implements
        View.OnClickListener,
        ResultCallback<String>{ //Activity for location result

    /**
     * Created anew on each reply with stops; finish and onDestroy remove refreshTask from it, and
     * both check it for null because no reply may have arrived yet.
     */
    private Handler mHandler;
    /**
     * A LocationSearchRunnable holding this activity, posted 5000 ms after each reply with stops.
     */
    private Runnable refreshTask;
    /**
     * True from startSearch or renewSession until onFinished; while set, new searches, logins and
     * clicks are ignored.
     */
    private boolean              busy;
    private ApiRequestTask       apiTask;
    private StopListAdapter      adapter;

    private FrameLayout          progressLayout;

    private TextView             titleView;
    private ListView             resultList;
    private TextView             descriptionView;
    private ImageButton          descriptionButton;

    /**
     * density is pixels per dp; iconSize is the bus icon height, 18.84 dp in pixels, used to place
     * the icon inside a row.
     */
    private float                density, iconSize;

    /**
     * Code from the intent, sent as routeId on the first search and on each manual refresh; the
     * local of the same name in onSuccess shadows it.
     */
    String                       resultCode;
    private String               resultTitle;
    private String               resultDescription;

    private JSONArray            stopList;
    private JSONArray            busList;
    /**
     * One slot per stop row, index for index with stopList; null when the last reply had no buses,
     * and a slot stays null when no bus is drawn on that row.
     */
    private JSONObject           nearestBuses[];

    /**
     * Mode of a pending search: any value above zero makes onFinished run startSearch again with
     * the stored arguments, and -1 means nothing is pending.
     */
    private int                  searchMode = -1;
    private String               searchText = null;
    private LatLng               location = null;
    private String               stopCode = null;
    private String               routeId = null;

    private String               lastSearchText = null;
    private String               lastResultText = null ;
    /**
     * Set when a reply carries code 2 or 4; while set, the next request is a login and its reply
     * is read as a new session key instead of a stop list.
     */
    private boolean              sessionRetry;

    private long                 lastClickTime;

    /**
     * Feeds the stop rows to resultList from the stops array that onSuccess swaps in; getItem
     * returns null, so row data is read straight from stops and nearestBuses.
     */
    private class StopListAdapter extends BaseAdapter {

        private JSONArray        stops;

        private StopListAdapter() {

            stops = new JSONArray();
        }

        public int getCount() {

            return stops.length();
        }

        public Object getItem(int position) {

            return null;
        }

        public long getItemId(int position) {

            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            if(convertView == null) {

                LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
                convertView = layoutInflater.inflate(R.layout.location_result_list_in_item, parent, false);
            }

            TextView titleView = (TextView) convertView.findViewById(R.id.tv_title);
            View topLineView = convertView.findViewById(R.id.v_line_top);
            View bottomLineView = convertView.findViewById(R.id.v_line_bottom);
            ImageView busIcon = (ImageView) convertView.findViewById(R.id.iv_bus_icon);

            // A missing key or a non-numeric status stops filling the row midway; the exception is
            // printed and the view is returned as far as it was filled.
            try {

                JSONObject stopData = stops.getJSONObject(position);
                titleView.setText(stopData.getString("stopNm"));

                // -1 for the first row, which has no row above, so no colour is set on its top
                // line, which is hidden anyway.
                int trvStatus0 = -1;
                if(position > 0)
                    trvStatus0 = stops.getJSONObject(position - 1).getInt("trvStatus");
                int trvStatus1 = stopData.getInt("trvStatus");

                // The first row has no top line and the last no bottom line, so the drawn line
                // runs only between stops.
                if(position == 0)
                    topLineView.setVisibility(View.INVISIBLE);
                else
                    topLineView.setVisibility(View.VISIBLE);
                if(position == stops.length() - 1)
                    bottomLineView.setVisibility(View.INVISIBLE);
                else
                    bottomLineView.setVisibility(View.VISIBLE);

                // The top line takes the status of the row above and the bottom line this row's
                // own, so the segment between two stops has one colour across both rows; 0 is
                // blue, 1 is red, and any other value leaves the background the view already had.
                if(trvStatus0 == 0)
                    topLineView.setBackgroundResource(R.color.location_line_blue);
                else if(trvStatus0 == 1)
                    topLineView.setBackgroundResource(R.color.location_line_red);

                if(trvStatus1 == 0)
                    bottomLineView.setBackgroundResource(R.color.location_line_blue);
                else if(trvStatus1 == 1)
                    bottomLineView.setBackgroundResource(R.color.location_line_red);

                if(nearestBuses != null && nearestBuses[position] != null) {

                    busIcon.setVisibility(View.VISIBLE);
                    JSONObject bus = nearestBuses[position];

                    float top = 0.0f, a;
                    // Row height of 44 dp in pixels; the icon's top margin runs from 0 at the top
                    // to height - iconSize at the bottom, with the centre at half of that span.
                    final float height = density * 44.0f;

                    // 100 centres the icon, 0 to 49 moves it from the centre toward the bottom, 50
                    // to 99 from near the top down to the centre, and any other value centres it.
                    // With density 2, height is 88 and iconSize 37.68, so the span is 50.32 and
                    // the centre 25.16: a rate of 25 gives 25.16 + 25.16 * 25 / 50 = 37.74, and a
                    // rate of 75 gives 25.16 * 26 / 50, about 13.08.
                    int distRate = bus.getInt("distRate");
                    if(distRate == 100)
                        top = (height - iconSize) / 2.0f;
                    else if(distRate >= 0 && distRate < 50) {

                        a = (height - iconSize) / 2.0f;
                        top = a + ((height - iconSize) - a) * distRate / 50;
                        if(top > (height - iconSize))
                            top = (height - iconSize);
                    } else if(distRate >= 50 && distRate < 100) {

                        a = (height - iconSize) / 2.0f;
                        top = 0 + (a - 0) * (distRate - 49) / 50;
                        if(top < 0)
                            top = 0;
                    } else
                        top = (height - iconSize) / 2.0f;

                    FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) busIcon.getLayoutParams();
                    // The margin is cut to whole pixels, so 37.74 becomes 37.
                    p.topMargin = (int) top;
                    busIcon.setLayoutParams(p);
                } else
                    busIcon.setVisibility(View.INVISIBLE);
            } catch(Exception e) {
                e.printStackTrace();
            }

            return convertView;
        }
    }

    /**
     * Ignored while busy. Otherwise it cancels any earlier task and stores every argument so
     * onFinished can repeat the search; the URL carries the session key current at this call, so a
     * search repeated after renewSession uses the new key.
     */
    final void startSearch(int searchMode, String searchText, LatLng location, String stopCode, String routeId) { //start search

        if(this.busy == false) {

            this.cancelRequest();
            this.busy = true;

            this.searchMode = searchMode;
            this.searchText = searchText;
            this.location = location;
            this.stopCode = stopCode;
            this.routeId = routeId;

            apiTask = new ApiRequestTask(this, 1, 1);

            String url = ApiRequestTask.buildApiUrl(searchMode, searchText, location, stopCode, routeId, SessionStore.getInstance().getSessionKey());
            apiTask.execute(url);
        }
    }

    /**
     * Sends the stored email, password and member type to the login URL; its reply reaches
     * onSuccess while sessionRetry is still true, which is how it is told apart from a search
     * result.
     */
    private void renewSession() { //log in again to renew the session

        if(this.busy == false) {

            this.cancelRequest();
            this.busy = true;

            SessionStore session = SessionStore.getInstance();

            apiTask = new ApiRequestTask(this, 1, 2);
            apiTask.setLoginParams(session.getEmail(),
                          session.getPassword(),
                          session.getMemberType());
            apiTask.execute(ApiRequestTask.loginUrl());
        }
    }

    /**
     * Clears both retry flags so onFinished, if it follows, neither logs in nor repeats the
     * search.
     */
    @Override
    public void onFailure(String message) {

        sessionRetry = false;
        searchMode = -1;

        //hide progress layout
        progressLayout.setVisibility(View.GONE);

        //show toast message
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String responseString, String requestUrl, String postParams) {

        try {

            boolean doShowToast;
            JSONObject json = new JSONObject(responseString);

            JSONObject result = json.getJSONObject("result");
            String resultCodeStr = result.getString("code");
            String resultMessage = result.getString("message");
            int resultCode = Integer.parseInt(resultCodeStr);

            // Codes 2 and 4 get one silent retry: the first sets sessionRetry and keeps
            // searchMode, so onFinished logs in and then repeats the search; a second one, during
            // that login, shows the message, clears the stored session and drops the search. Any
            // other positive code shows the message and drops the search.
            if(resultCode > 0) {    //failed

                doShowToast = false;

                if(resultCode == 2 || resultCode == 4) {

                    if(sessionRetry == false)
                        sessionRetry = true;
                    else {

                        doShowToast = true;
                        sessionRetry = false;
                        searchMode = -1;
                        SessionStore.getInstance().clearSession(this);
                    }
                } else {

                    doShowToast = true;
                    sessionRetry = false;
                    searchMode = -1;
                }

                if(doShowToast == true) {

                    Toast toast = Toast.makeText(this, resultMessage, Toast.LENGTH_LONG);

                    toast.show();
                }
            } else {

                JSONObject jsonBody = json.getJSONObject("body");

                // This is the login reply: the key is saved and searchMode is left as it was, so
                // onFinished runs the stored search again with the new key.
                if(sessionRetry == true) {

                    String sessionKey = jsonBody.getString("sessionKey");
                    SessionStore.getInstance().saveSessionKey(this, sessionKey);

                    sessionRetry = false;

                    return;
                } else
                    searchMode = -1;

                // An empty stopList keeps the rows of the earlier reply on screen and schedules no
                // refresh.
                JSONArray _stopList = jsonBody.getJSONArray("stopList");

                if(_stopList.length() > 0) {

                    stopList = _stopList;

                    if(jsonBody.has("busList"))
                        busList = jsonBody.getJSONArray("busList");
                    else
                        busList = new JSONArray();
                    nearestBuses = null;    //no bus of an earlier reply is kept

                    int i, j;

                    // Each stop takes only the first bus in busList with its stopCd, because of
                    // the break. A bus with rate 30 at the third stop goes to row 1 and one with
                    // rate 70 to row 2; a bus moved up replaces any bus already in that row, and
                    // at the first stop a rate from 0 to 49 has no row above and is dropped.
                    if(busList.length() > 0) {

                        JSONObject _stop, bus;
                        String stopCd;

                        nearestBuses = new JSONObject[stopList.length()];

                        for(i = 0;i < stopList.length();i++) {

                            _stop = stopList.getJSONObject(i);
                            stopCd = _stop.getString("stopCd");

                            for(j = 0;j < busList.length();j++) {

                                bus = busList.getJSONObject(j);
                                if(!stopCd.equals(bus.getString("stopCd")))
                                    continue;

                                int distRate = bus.getInt("distRate");

                                //a bus with a rate from 0 to 49 is drawn under the previous stop
                                if(distRate < 0 || distRate >= 50)
                                    nearestBuses[i] = bus;
                                else if(i > 0)
                                    nearestBuses[i - 1] = bus;

                                break;
                            }
                        }
                    }

                    // stops and nearestBuses both hold the new reply before notifyDataSetChanged,
                    // so every redrawn row reads the same data.
                    adapter.stops = stopList;

                    adapter.notifyDataSetChanged();

                    mHandler = new Handler();
                    mHandler.postDelayed(refreshTask, 5000);
                } else {

                    Toast toast = Toast.makeText(this, getString(R.string.search_error_no_response), Toast.LENGTH_LONG);

                    toast.show();
                }
            }
        } catch(Exception e) {

            e.printStackTrace();
            //an unreadable reply is not sent again
            sessionRetry = false;
            searchMode = -1;
        }
    }

    /**
     * Runs after each request: busy is cleared first because renewSession and startSearch both
     * return early while it is set. The progress layer stays up across the login and the repeated
     * search and is hidden only when nothing is pending.
     */
    @Override
    public void onFinished() {

        busy = false;
        this.cancelRequest();

        if(sessionRetry == true)
            renewSession();
        else {

            if(searchMode > 0)
                startSearch(searchMode, searchText, location, stopCode, routeId);
            else
                progressLayout.setVisibility(View.GONE);
        }
    }

    /**
     * getActiveNetworkInfo returns null when there is no active network.
     */
    @Override
    public NetworkInfo getNetworkInfo() {

        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        return connectivityManager.getActiveNetworkInfo();
    }

    /**
     * Also called on a task that has already finished, as onFinished does.
     */
    public void cancelRequest() {

        if(apiTask != null)
            apiTask.cancel(true);
    }

    /**
     * Removes the scheduled refresh so it does not fire once the screen is closed.
     */
    @Override   //when activity finish
    public void finish() {

        if(mHandler != null)
            mHandler.removeCallbacks(refreshTask);

        super.finish();
    }

    @Override   //when activity is destroyed, finished or not
    protected void onDestroy() {

        //a request still running would post the next refresh
        this.cancelRequest();
        if(mHandler != null)
            mHandler.removeCallbacks(refreshTask);

        super.onDestroy();
    }

    @Override
    public void onClick(View v) {

        // Clicks within 300 ms of the last accepted one, and any click while a request runs, are
        // dropped.
        if(System.currentTimeMillis() - lastClickTime < 300)
            return;
        lastClickTime = System.currentTimeMillis();

        if(busy == true)
            return;

        switch(v.getId()) {

            case R.id.ibtn_close:

                this.finish();
                break;

            // Removes the scheduled refresh before searching again with mode 3 and resultCode as
            // routeId, as onCreate does.
            case R.id.ibtn_refesh:

                if(!busy) {

                    if(mHandler != null)
                        mHandler.removeCallbacks(refreshTask);

                    progressLayout.setVisibility(View.VISIBLE);
                    startSearch(3, null, null, null, resultCode);
                }

                break;

            case R.id.ibtn_main_result_description:

                // The button that toggles this text is disabled in onCreate when the description
                // is empty.
                if(descriptionView.getVisibility() == View.VISIBLE)
                    descriptionView.setVisibility(View.GONE);
                else
                    descriptionView.setVisibility(View.VISIBLE);

                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_location_result);

        refreshTask = new LocationSearchRunnable(this);
        mHandler = null;

        busy = false;
        apiTask = null;
        sessionRetry = false;
        lastClickTime = 0;

        stopList = new JSONArray();
        busList = new JSONArray();
        nearestBuses = null;

        resultCode = "";
        resultTitle = "";
        resultDescription = "";

        progressLayout = (FrameLayout) findViewById(R.id.fl_progress);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        density = dm.density;
        iconSize = density * 18.84f;

        ImageButton closeButton = (ImageButton) findViewById(R.id.ibtn_close);
        closeButton.setOnClickListener(this);

        ImageButton refreshButton = (ImageButton) findViewById(R.id.ibtn_refesh);
        refreshButton.setOnClickListener(this);

        titleView = (TextView) findViewById(R.id.tv_search_result_title);

        resultList = (ListView) findViewById(R.id.lv_search_result_list);
        adapter = new StopListAdapter();
        resultList.setAdapter(adapter);

        descriptionButton = (ImageButton) findViewById(R.id.ibtn_main_result_description);
        descriptionButton.setOnClickListener(this);

        descriptionView = (TextView) findViewById(R.id.tv_main_result_description);
        descriptionView.setVisibility(View.GONE);

        Intent intent = getIntent();
        // Without the code extra there is nothing to search, so the activity closes.
        if(intent != null && intent.hasExtra("intent_line_result_code")) {

            resultCode = intent.getStringExtra("intent_line_result_code");
            resultTitle = intent.getStringExtra("intent_line_result_title");
            titleView.setText(resultTitle);
            resultDescription = intent.getStringExtra("intent_line_result_description");

            descriptionView.setText(resultDescription);
            if(resultDescription.isEmpty())
                descriptionButton.setEnabled(false);

            startSearch(3, null, null, null, resultCode);
        } else
            finish();
    }
}
