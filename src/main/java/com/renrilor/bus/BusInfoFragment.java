/*
 * Runs stop and route searches against the bus API and shows the results in one list, which can
 * hold stops found by name, the arrival routes of one stop, or routes found by name. Every request
 * starts in startSearch, requestBookmarkUpdate or requestSession, which record what was sent in
 * the pending fields and start an ApiRequestTask; the task answers through onSuccess or onFailure
 * and then onFinished. searchType decides how the next reply is read, and searchMode records which
 * list is showing. When a reply carries error code 2 or 4, onFinished logs in again with the
 * stored credentials and then resends the recorded request.
 */
package com.renrilor.bus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.renrilor.bis.http.ApiRequestTask;
import com.renrilor.bis.http.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stop and route search screen. Only one request runs at a time: loading is cleared only in
 * onFinished, and until then every start method and click is ignored.
 */
public class BusInfoFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ResultCallback<String> {

    /**
     * Search input panel, hidden by submitSearch and closed by the back button when it is open.
     */
    LinearLayout searchFrame;
    /**
     * Checked by default in onCreateView; while it is checked, submitSearch sends a stop search,
     * otherwise a route search.
     */
    CheckBox stopTypeCheckBox;
    CheckBox lineTypeCheckBox;

    /**
     * Panel that holds the result title, the bookmark button and the list; the down button hides
     * it.
     */
    LinearLayout resultFrame;
    private ImageButton bookmarkButton;

    private EditText searchEditText;
    private TextView resultTitle;
    private SearchResultAdapter resultAdapter;
    private ListView resultList;
    private FrameLayout progressLayer;

    /**
     * The running request, if any; each start method cancels the previous task before it creates a
     * new one, and onFinished cancels it as well.
     */
    private ApiRequestTask task;
    private boolean loading;
    /**
     * Set when a reply reports error code 2 or 4; while it is set, the next reply is read as the
     * answer to requestSession, and onFinished sends a login instead of a resend.
     */
    private boolean needLogin;

    /**
     * Last stop list shown; it is kept while arrivals are displayed so the back button and the
     * bookmark button can still reach the chosen stop.
     */
    private JSONArray stopList = new JSONArray();
    /**
     * Last route list, from either a route name search or a stop's arrivals.
     */
    private JSONArray routeList = new JSONArray();
    /**
     * Which list the adapter shows: 1 stops, 2 a stop's arrivals, 4 routes by name; -1 before any
     * result.
     */
    private int searchMode = -1;
    /**
     * How the next successful reply is shown: 1 stop search, 2 arrivals of a stop, 4 route search.
     * It is not the type sent to the API: searchType 4 goes out as type 2, and searchType 2 also
     * goes out as type 2, with a stop code.
     */
    private int searchType = -1;
    /**
     * Index in stopList of the stop whose arrivals are shown. It is read again in onSuccess mode 2
     * and by the bookmark button.
     */
    private int selectedIndex = 0;

    /**
     * Text of the last submitted search, used again as the list title when going back from
     * arrivals to stops.
     */
    private String queryText = "";
    /**
     * onItemClick compares this with 1: at 1 a tapped item is handed to the listener, and at any
     * other value a tapped stop loads its arrivals in this screen.
     */
    public int page = 3;
    /**
     * Time of the last accepted click, shared by onClick and onItemClick, so a tap on either
     * within 300 ms of the last accepted one is dropped.
     */
    private long clickTimestamp = 0;

    /**
     * The last request, kept so onFinished can resend it after a session renewal. -1 means
     * nothing to resend, 6 a bookmark update, any other positive value a search type.
     */
    private int pendingType = -1;
    /**
     * Arguments of the last request, which onFinished reads to resend it. pendingCode holds a stop
     * code for both searches and bookmark updates, so each new request overwrites the one before.
     */
    private String pendingQuery = null;
    private LatLng pendingLocation = null;
    private String pendingCode = null;
    private String pendingRouteId = null;
    private String pendingBookmarkType = null;
    private String pendingBookmarkAction = null;


    //** 목록 아답터 */
    private class SearchResultAdapter extends BaseAdapter
    {
        /**
         * The array shown; onSuccess and consumesBackPress point it at stopList or routeList and
         * then call notifyDataSetChanged.
         */
        private JSONArray items = new JSONArray();

        /** 아이템수 반환 */
        @Override
        public int getCount() {
            return items.length();
        }
        @Override
        public Object getItem(int position) {
            // Always null; onItemClick reads stopList or routeList by position instead.
            return null;
        }
        @Override
        public long getItemId(int position) {
            return position;
        }

        /** 뷰 반환 */
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // Reuses the recycled row when one is given and inflates a new one only when there is
            // none.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(getHostActivity());
                view = inflater.inflate(R.layout.search_result_list_in_item, parent, false);
            }

            JSONObject itemInfo;
            TextView titleView = (TextView)view.findViewById(R.id.tv_title);
            try {
                itemInfo = items.getJSONObject(position);
                // Stops show stopNm, and both route lists (modes 2 and 4) show rtNm.
                switch (searchMode) {
                    case 1 :
                        String stopNm = itemInfo.getString("stopNm");
                        titleView.setText(stopNm);
                        break;
                    case 2 :
                    case 4 :
                        String rtNm = itemInfo.getString("rtNm");
                        titleView.setText(rtNm);
                        break;
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
            TextView timeView = (TextView)view.findViewById(R.id.tv_time);
            // The time field of the row layout is hidden for every search result.
            timeView.setVisibility(View.GONE);
            return view;
        }
    }//SearchResultAdapter


    // 검색 시작
    private void startSearch(int type, String query, LatLng location, String stopCode, String routeId) {
        // Ignored while another request is loading, and the caller gets no sign that nothing was
        // sent.
        if (!loading) {
            cancelTask();
            loading = true;
            progressLayer.setVisibility(View.VISIBLE);

            //최종 요청값 변수 저장(재전송용)
            pendingType = type;
            pendingQuery = query;
            pendingLocation = location;
            pendingCode = stopCode;
            pendingRouteId = routeId;

            //검색 요청
            task = new ApiRequestTask(this, 1, 1);
            // The session key is read at send time, so a resend after a login carries the new key
            // saved in onSuccess.
            String url = ApiRequestTask.buildApiUrl(type, query, location, stopCode, routeId, SessionStore.getInstance().getSessionKey());
            task.execute(url);
        }
    }


    // 북마크 여부 반환
    private boolean isBookmarked(JSONObject itemInfo) {
        // True only when isBookmark exists and equals "Y"; a missing field, "N" or any other value
        // gives false.
        boolean result = false;
        try {
            if (itemInfo.has("isBookmark")) {
                String value = itemInfo.getString("isBookmark");
                result = value.equals("Y");
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /** 북마크 변경 */
    private void requestBookmarkUpdate(String bookmarkType, String code, String setType) {
        // Same guard and bookkeeping as startSearch, but it marks the request as type 6, so
        // onSuccess skips result handling and onFinished resends it through this method.
        if (!loading) {
            cancelTask();
            loading = true;
            progressLayer.setVisibility(View.VISIBLE);

            //최종 요청값 변수 저장(재전송용)
            pendingType = 6;
            pendingBookmarkType = bookmarkType;
            pendingCode = code;
            pendingBookmarkAction = setType;

            // Unlike a search, the parameters go in through setSettingParams and the URL comes
            // from addBookmarkUrl.
            task = new ApiRequestTask(this, 1, 2);
            SessionStore session = SessionStore.getInstance();
            task.setSettingParams(bookmarkType, code, setType, session.getSessionKey());
            task.execute(ApiRequestTask.addBookmarkUrl());
        }
    }


    /** 검색 */
    final void submitSearch() {
        // Hides the keyboard and removes focus from the input before its text is read.
        InputMethodManager manager = (InputMethodManager)getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
        searchEditText.clearFocus();
        queryText = searchEditText.getText().toString();

        //검색 옵션 감춤
        searchFrame.setVisibility(View.GONE);

        //결과 표시 영역으로 전환
        resultFrame.setVisibility(View.VISIBLE);
        resultTitle.setText(queryText);

        int type;
        // Example: with the stop box checked, searchType becomes 1 and type 1 is sent; with it
        // unchecked, searchType 4 is kept for the reply while type 2 is sent.
        if (stopTypeCheckBox.isChecked()) {
            searchType = 1;
            type = 1;
        }
        else {
            searchType = 4;
            type = 2;
        }

        //검색 시작
        startSearch(type, queryText, null, null, null);
    }


    /** 세션 요청 */
    private void requestSession() {
        // Sends a login with the credentials held by SessionStore. It leaves the pending fields
        // alone, so onFinished can resend the interrupted request once the new key is saved.
        if (!loading) {
            cancelTask();
            loading = true;
            progressLayer.setVisibility(View.VISIBLE);

            SessionStore sessionState = SessionStore.getInstance();
            task = new ApiRequestTask(this, 1, 2);

            String email = sessionState.getEmail();
            String password = sessionState.getPassword();
            String memberType = sessionState.getMemberType();
            task.setLoginParams(email, password, memberType);
            task.execute(ApiRequestTask.loginUrl());
        }
    }


    @Override
    public void onFailure(String message) {
        // Dropping the pending request makes onFinished hide the progress layer instead of
        // resending. loading stays set until then.
        needLogin = false;
        // needLogin is cleared as well, so onFinished does not send another login after a failed
        // one.
        pendingType = -1;
        progressLayer.setVisibility(View.GONE);
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }


    // 검색 결과 처리
    @Override
    public void onSuccess(String output, String requestUrl, String postParams) {
        // result.code is read first: zero or below means success and above zero means an error. A
        // non-numeric code throws into the catch below.
        try {
            JSONObject json = new JSONObject(output);
            JSONObject result = json.getJSONObject("result");
            String code = result.getString("code");
            String message = result.getString("message");

            //오류발생
            int errorCode = Integer.parseInt(code);
            boolean error = (errorCode > 0);
            if (error) {
                boolean bErrorMsg = true;
                // An error while needLogin is set means the login itself failed: the stored
                // session is cleared, navigation is refreshed and the interrupted request is
                // dropped, so onFinished only hides the progress layer.
                if (needLogin) {
                    needLogin = false;
                    pendingType = -1;
                    SessionStore.getInstance().clearSession(getContext());
                    listener.refreshNavigation();
                }
                else if (errorCode == 2  ||  errorCode == 4 ) {
                    needLogin = true; //세션 재요청 필요
                    bErrorMsg = false;
                }
                else {
                    needLogin = false;
                    pendingType = -1;
                }
                //오류 메시지 출력
                if (!bErrorMsg) {
                    return;
                }
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
                return;
            }

            //북마크 요청(결과 처리 필요 없음)
            if (pendingType == 6 && !needLogin) {
                pendingType = -1;
                return;
            }

            //결과 데이터 처리
            JSONObject body = json.getJSONObject("body");
            // While needLogin is set, this reply answers requestSession. Clearing the flag lets
            // onFinished resend the pending request.
            if (needLogin) {
                String sessionKey = body.getString("sessionKey");
                SessionStore.getInstance().saveSessionKey(getContext(), sessionKey);
                needLogin = false;
                return;
            }

            //최종 요청 정보 클리어
            pendingType = -1;
            // Only search replies get here; a reply without body.list throws into the catch, which
            // also keeps it from being resent.
            JSONArray list = body.getJSONArray("list");

            //결과 표시
            int count = list.length();
            // Example: a stop search (searchType 1) with three hits stores them in stopList and
            // shows three stopNm rows. Tapping one sets searchType 2, and its arrivals reply puts
            // routeList in the list while stopList is kept for the back button.
            if (count > 0) {
                switch (searchType) {
                    case 1 :
                        searchMode = searchType;
                        resultFrame.setVisibility(View.VISIBLE);
                        resultTitle.setText(queryText);
                        // The bookmark button is only shown in mode 2, and onClick only acts on it
                        // there, so it is hidden for the stop list.
                        bookmarkButton.setVisibility(View.INVISIBLE);
                        stopList = list;
                        resultAdapter.items = this.stopList;
                        break;

                    case 2 :
                        searchMode = searchType;
                        resultFrame.setVisibility(View.VISIBLE);
                        bookmarkButton.setVisibility(View.VISIBLE);

                        //북마크 설정
                        try {
                            // The title and the bookmark state come from the stop chosen in
                            // onItemClick, read from stopList by selectedIndex.
                            JSONObject stopItem = stopList.getJSONObject(selectedIndex);
                            String stopName = stopItem.getString("stopNm");
                            resultTitle.setText(stopName);
                            boolean state = isBookmarked(stopItem);
                            bookmarkButton.setSelected(state);
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }

                        routeList = list;
                        resultAdapter.items = this.routeList;
                        break;

                    case 4 :
                        searchMode = searchType;
                        resultFrame.setVisibility(View.VISIBLE);
                        routeList = list;
                        resultAdapter.items = this.routeList;
                        break;
                }
                // getView reads searchMode, so the mode is set above before the rows are redrawn
                // here.
                resultAdapter.notifyDataSetChanged();
                resultList.scrollBy(0, 0);
            }
            else {
                // An empty result keeps the previous list and mode on screen and only shows a
                // message; an arrivals reply with no entries gets its own no-response text.
                String errorMessage = "";
                switch (searchType) {
                    case 1 :
                        errorMessage = getString(R.string.search_error_not_result);
                        break;
                    case 2 :
                        errorMessage = getString(R.string.search_error_no_response);
                        break;
                    case 4 :
                        errorMessage = getString(R.string.search_error_not_result);
                        break;
                }
                Toast.makeText(getContext(), errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        catch(Exception e) {
            e.printStackTrace();
            // An unreadable reply is not sent again.
            needLogin = false;
            pendingType = -1;
        }
    }


    @Override
    public void onFinished() {
        // loading is cleared first because requestSession, requestBookmarkUpdate and startSearch
        // all do nothing while it is set.
        loading = false;
        cancelTask();

        //세션 필요시 세션 요청
        if (needLogin) {
            // needLogin is still set only when the reply asked for a new session; the login reply
            // clears it, and the next pass through here sends the pending request.
            requestSession();
        }
        else {
            //재검색
            if (pendingType == 6) {
                // Example: after a stop search answered with code 2, the login reply saves the
                // key, and this branch then calls startSearch(1, query, null, null, null) again.
                requestBookmarkUpdate(pendingBookmarkType, pendingCode, pendingBookmarkAction);
            }
            else if (pendingType > 0) {
                startSearch(pendingType, pendingQuery, pendingLocation, pendingCode, pendingRouteId);
            }
            else {
                // Nothing is left to send, so the request cycle ends here.
                progressLayer.setVisibility(View.GONE);
            }
        }
    }


    /** 네트워크 정보 반환 */
    @Override
    public NetworkInfo getNetworkInfo() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getHostActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, and that null is passed on
        // to the caller.
        return connectivityManager.getActiveNetworkInfo();
    }


    /** 백버튼 처리 */
    @Override
    public boolean consumesBackPress() {
        // Returns true when the press is used here, either to go back from arrivals to the stop
        // list or else to close the open search panel; false lets the host handle it.
        boolean consumed = true;

        //정류장 도착정보 목록화면
        if (searchMode == 2) {
            //정류장 목록 화면으로 복귀
            searchMode = 1;
            // Going back reuses the stored stopList and query, so no request is sent.
            resultTitle.setText(queryText);
            bookmarkButton.setVisibility(View.INVISIBLE);
            resultAdapter.items = stopList;
            resultAdapter.notifyDataSetChanged();
            resultList.scrollBy(0, 0);
        }
        else {
            consumed = false;
        }

        //검색창 닫기
        if (!consumed) {
            if (searchFrame.getVisibility() == View.VISIBLE) {
                searchEditText.clearFocus();
                searchFrame.setVisibility(View.GONE);
                consumed = true;
            }
        }
        return consumed;
    }


    /** OnClickListener */
    @Override
    public void onClick(View view) {
        //이벤트 연속 실행 방지
        long now = System.currentTimeMillis();
        long diff = now - clickTimestamp;
        // Clicks inside the 300 ms window are dropped without moving the timestamp, so the window
        // counts from the last accepted click.
        if (diff < 300L) {
            return;
        }
        clickTimestamp = System.currentTimeMillis();

        //로딩중엔 전처리 불필요
        if (loading) {
            // A click during a request is dropped but still counts for the debounce above, since
            // the timestamp was already set.
            return;
        }

        int viewId = view.getId();
        switch (viewId) {
            case R.id.ibtn_main_search :
                submitSearch();
                break;

            case R.id.ibtn_down :
                // Only hides the result panel; its list and mode stay as they were.
                resultFrame.setVisibility(View.GONE);
                break;

            case R.id.ibtn_search_result_bookmark : {
                //로그인 필요 여부 확인
                boolean loginShown = listener.checkLoggedIn();
                // When checkLoggedIn returns true, the click goes no further and the bookmark is
                // left unchanged.
                if (loginShown) {
                    return;
                }

                try {
                    //정류장 도착정보 화면
                    if (searchMode == 2) {
                        //북마크 변경
                        JSONObject stopItem = stopList.getJSONObject(selectedIndex);
                        // The local flag and the button are toggled before the request is sent:
                        // "Y" becomes "N" with action D, and any other value becomes "Y" with
                        // action I. A stop without isBookmark throws here, and nothing is sent.
                        String set = "I";
                        String value = stopItem.getString("isBookmark");
                        if (value.equals("Y")) {
                            set = "D";
                            stopItem.put("isBookmark", "N");
                            bookmarkButton.setSelected(false);
                        }
                        else {
                            stopItem.put("isBookmark", "Y");
                            bookmarkButton.setSelected(true);
                        }
                        String code = stopItem.getString("stopCd");
                        // Bookmark kind S with the stop's stopCd; onSuccess only checks the reply
                        // for errors.
                        requestBookmarkUpdate("S", code, set);
                    }
                }
                catch(Exception e) {
                    e.printStackTrace();
                }
                break;
            }
        }
    }


    /** Fragment 뷰 생성 */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //리소스 로드
        View view = inflater.inflate(R.layout.fragment_bus_info, container, false);

        //검색 버튼 클릭 처리
        LinearLayout searchButton = (LinearLayout)view.findViewById(R.id.ll_btn_main_search);
        searchButton.setOnClickListener(this);

        //검색 입력창 처리
        searchFrame = (LinearLayout)view.findViewById(R.id.ll_main_search_frame);
        searchEditText = (EditText)view.findViewById(R.id.et_main_search);

        //검색창 키보드 입력 이벤트 처리
        searchEditText.setOnEditorActionListener(new SearchEditorListener(this));
        searchEditText.setOnFocusChangeListener(new SearchFocusListener(this));

        //검색조건 선택 처리
        stopTypeCheckBox = (CheckBox)view.findViewById(R.id.cb_main_search_type_stop);
        // A stop search is the default kind when the screen opens.
        stopTypeCheckBox.setChecked(true);
        lineTypeCheckBox = (CheckBox)view.findViewById(R.id.cb_main_search_type_line);
        stopTypeCheckBox.setOnClickListener(new StopTypeClickListener(this));
        lineTypeCheckBox.setOnClickListener(new LineTypeClickListener(this));

        //검색 버튼 클릭 처리
        ImageButton searchIconButton = (ImageButton)view.findViewById(R.id.ibtn_main_search);
        searchIconButton.setOnClickListener(this);

        //검색 결과 레이어 처리
        resultFrame = (LinearLayout)view.findViewById(R.id.ll_search_result_frame);
        resultTitle = (TextView)view.findViewById(R.id.tv_search_result_title);
        bookmarkButton = (ImageButton)view.findViewById(R.id.ibtn_search_result_bookmark);
        bookmarkButton.setOnClickListener(this);

        //검색 결과 리스트 처리
        resultList = (ListView)view.findViewById(R.id.lv_search_result_list);
        // The adapter starts with an empty array, so the list stays empty until the first reply.
        resultAdapter = new SearchResultAdapter();
        resultList.setAdapter(resultAdapter);
        resultList.setOnItemClickListener(this);

        //진행 표시 레이어 처리
        progressLayer = (FrameLayout)view.findViewById(R.id.fl_progress);
        return view;
    }


    /** AdapterView.OnItemClickListener override */
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        //이벤트 연속 실행 방지
        long now = System.currentTimeMillis();
        long diff = now - clickTimestamp;
        if (diff < 300L) {
            return;
        }
        clickTimestamp = System.currentTimeMillis();

        //로딩중엔 전처리 불필요
        if (loading) {
            return;
        }

        // Any missing field throws into the catch below, which drops the tap. At page 1 a stop
        // goes to the listener with its code, name, bookmark state and coordinates, and a route
        // goes through openResult.
        try {
            //지도 화면의 경우 해당위치 지정
            if (page == 1) {
                //정류장 선택
                if (searchMode == 1) {
                    // searchMode 1 means the list shows stopList, so position indexes it; any
                    // other mode reads routeList by the same position.
                    JSONObject object = stopList.getJSONObject(position);
                    String stopCode = object.getString("stopCd");
                    String stopName = object.getString("stopNm");
                    boolean bookmarked = isBookmarked(object);
                    double latitude = object.getDouble("lati");
                    double longitude = object.getDouble("longi");
                    listener.onLocationPicked(stopCode, stopName, bookmarked, latitude, longitude);
                }
                else {
                    JSONObject object = routeList.getJSONObject(position);
                    String routeId = object.getString("rtId");
                    String routeName = object.getString("rtNm");
                    boolean bookmarked = isBookmarked(object);
                    String routeDesc = object.getString("rtDesc");
                    listener.openResult(3, 256, routeId, routeName, bookmarked, routeDesc);
                }
            }
            else {
                //정류장 선택
                if (searchMode == 1) {
                    // Set before sending so onSuccess mode 2 reads the tapped stop. The stop code
                    // goes in as the stopCode argument.
                    selectedIndex = position;
                    JSONObject stopItem = stopList.getJSONObject(selectedIndex);
                    // searchType 2 makes onSuccess show the reply as this stop's arrivals, with
                    // its bookmark button.
                    searchType = 2;
                    String code = stopItem.getString("stopCd");
                    startSearch(2, null, null, code, null);
                }
                else {
                    // Same route data as the page 1 branch; only the first two openResult
                    // arguments differ.
                    JSONObject object = routeList.getJSONObject(position);
                    String routeId = object.getString("rtId");
                    String routeName = object.getString("rtNm");
                    boolean bookmarked = isBookmarked(object);
                    String routeDesc = object.getString("rtDesc");
                    listener.openResult(4, 257, routeId, routeName, bookmarked, routeDesc);
                }
            }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }
}
