/*
 * Shows the notice list fetched from the API as rows that expand on tap. onCreateView builds the
 * ListView with a NoticeAdapter and starts one request of type 7. onSuccess puts the body's list
 * array into the adapter, and onFinished clears the loading flag that requestNotices uses to keep
 * one request at a time. Each row shows the subject and a reformatted modification date. A tap
 * toggles the row's content text and colours, and that expanded state lives only in the row view.
 */
package com.renrilor.bus;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.renrilor.bis.http.ApiRequestTask;
import com.renrilor.bis.http.ResultCallback;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class NoticeFragment extends BaseFragment implements AdapterView.OnItemClickListener,ResultCallback<String>{

    private ListView noticeList;
    private NoticeAdapter adapter;

    private FrameLayout progressLayout;

    /**
     * Parses the server's fourteen-digit lstMdfDtm stamp, year through seconds. displayFormat
     * rewrites it as a two-digit year, month and day joined by dots.
     */
    private SimpleDateFormat parseFormat = new SimpleDateFormat("yyyyMMddHHmmss");
    private SimpleDateFormat displayFormat = new SimpleDateFormat("yy.MM.dd");


    //Request //////////////////////////////////////////////////////////////////////

    private ApiRequestTask apiTask;
    /**
     * Ignored while loading is set, so only one request runs at a time. The loading flag is
     * cleared only in onFinished. Any earlier task is cancelled before the new one starts.
     */
    private void requestNotices(int type, String keyword, LatLng location, String stopCode, String routeId, String sessionKey){
        if (!this.loading){
            cancelTask();
            this.loading = true;
            this.progressLayout.setVisibility(View.VISIBLE);
            this.apiTask = new ApiRequestTask(this, 1, 1);
            // Each argument goes to buildApiUrl as given.
            this.apiTask.execute(ApiRequestTask.buildApiUrl(type, keyword, location, stopCode, routeId, sessionKey));
        }
    }

    @Override
    public void onFailure(String msg) {
        // Hides the overlay and shows a toast; loading stays set until onFinished.
        this.progressLayout.setVisibility(View.GONE);
        Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(String res, String requestUrl, String postParams) {
        try {
            // A reply missing result, code, message, body or list, or with a non-numeric code,
            // throws and is only printed, leaving the list as it was.
            JSONObject jRes = new JSONObject(res);
            JSONObject jResult = jRes.getJSONObject("result");
            String code = jResult.getString("code");
            String message = jResult.getString("message");
            // A positive code means failure and shows the server's own message text.
            if (Integer.parseInt(code) > 0) {
                Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            }else{
                JSONArray items = jRes.getJSONObject("body").getJSONArray("list");
                // A non-empty list replaces the adapter's items wholesale. An empty one keeps the
                // current rows and shows the no-result text.
                if (items.length() > 0){
                    this.adapter.items = items;
                    this.adapter.notifyDataSetChanged();
                }else{
                    Toast.makeText(getContext(), getString(R.string.search_error_not_result), Toast.LENGTH_LONG).show();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onFinished() {
        this.loading = false;
        this.cancelTask();
        this.progressLayout.setVisibility(View.GONE);
    }

    @Override
    public NetworkInfo getNetworkInfo(){
        // Takes the host activity from BaseFragment; the result is null when there is no active
        // network.
        ConnectivityManager cm = (ConnectivityManager) getHostActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }

    /**
     * Milliseconds of the last accepted row tap, used by the 300 ms debounce in onItemClick.
     */
    private long lastClickTime = 0;
    /**
     * True while a notice request is in flight.
     */
    private boolean loading = false;


    //UI ///////////////////////////////////////////////////////////////////////////
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notice, container, false);

        this.noticeList = (ListView)view.findViewById(R.id.lv_notice_list);
        this.adapter = new NoticeAdapter();
        this.noticeList.setAdapter(adapter);
        // Row taps come back to onItemClick on this fragment.
        this.noticeList.setOnItemClickListener(this);

        this.progressLayout = (FrameLayout)view.findViewById(R.id.fl_progress);

        // Request type 7 is the notice list; it takes no keyword, location, codes or session key.
        this.requestNotices(7, null, null, null, null, null);

        return view;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
        if ((System.currentTimeMillis() - this.lastClickTime) < 300){
            return;
        }
        this.lastClickTime = System.currentTimeMillis();

        // Works on the tapped row's own views, not on the data, so the expanded look is lost once
        // the row is recycled and getView resets it.
        TextView title = (TextView)view.findViewById(R.id.tv_notice_title);
        TextView upDate = (TextView)view.findViewById(R.id.tv_notice_date);
        TextView conText = (TextView)view.findViewById(R.id.tv_notice_content);

        // The content's visibility holds the state. GONE means collapsed, so this tap expands the
        // row with white text on the dark primary colour; otherwise the row gets main text colour
        // on white and the content is hidden.
        if (conText.getVisibility() == View.GONE){
            title.setTextColor(b.g.a.a_2.a(getContext(), R.color.white));
            title.setBackgroundResource(R.color.colorPrimaryDark);
            upDate.setTextColor(b.g.a.a_2.a(getContext(), R.color.white));
            upDate.setBackgroundResource(R.color.colorPrimaryDark);
            conText.setVisibility(View.VISIBLE);
        }
        else{
            title.setTextColor(b.g.a.a_2.a(getContext(), R.color.main_text));
            title.setBackgroundResource(R.color.white);
            upDate.setTextColor(b.g.a.a_2.a(getContext(), R.color.main_text));
            upDate.setBackgroundResource(R.color.white);
            conText.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter backed by a JSONArray of notice objects carrying subject, lstMdfDtm and contents
     * keys.
     */
    private class NoticeAdapter extends BaseAdapter {
        private JSONArray items;

        NoticeAdapter() {
            // Starts empty, so getCount is 0 until the first successful reply.
            this.items = new JSONArray();
        }

        @Override
        public int getCount() {
            return this.items.length();
        }
        @Override
        public Object getItem(int i) {
            // Always null; getView reads row data straight from items.
            return null;
        }
        @Override
        public long getItemId(int i) {
            // The position doubles as the row id.
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            // A row is inflated only when there is no recycled view to reuse.
            if (view == null) {
                LayoutInflater inflater = LayoutInflater.from(viewGroup.getContext());
                view = inflater.inflate(R.layout.notice_list_in_item, viewGroup, false);
            }

            TextView title = (TextView)view.findViewById(R.id.tv_notice_title);
            TextView upDate= (TextView)view.findViewById(R.id.tv_notice_date);
            TextView conText = (TextView)view.findViewById(R.id.tv_notice_content);

            // A recycled row may have been expanded for another notice: every row starts collapsed.
            title.setTextColor(b.g.a.a_2.a(getContext(), R.color.main_text));
            title.setBackgroundResource(R.color.white);
            upDate.setTextColor(b.g.a.a_2.a(getContext(), R.color.main_text));
            upDate.setBackgroundResource(R.color.white);
            conText.setVisibility(View.GONE);

            try{
                // A missing key or a bad date throws and stops filling this row at that point; the
                // exception is only printed.
                JSONObject item = this.items.getJSONObject(i);

                title.setText(item.getString("subject"));

                String mdfDtm = item.getString("lstMdfDtm");
                // Empty text or the literal strings null and Null count as no date and hide the
                // date view. Any other text is parsed as a fourteen-digit stamp and shown as
                // yy.MM.dd.
                if (mdfDtm != null && mdfDtm.length() > 0 && !mdfDtm.equals("null") && !mdfDtm.equals("Null")) {
                    Date upDateDate = parseFormat.parse(mdfDtm);
                    upDate.setText(displayFormat.format(upDateDate));
                    upDate.setVisibility(View.VISIBLE);
                }else{
                    upDate.setVisibility(View.GONE);
                }

                conText.setText(item.getString("contents"));
            }catch (Exception e){
                e.printStackTrace();
            }
            return view;
        }
    }

}
