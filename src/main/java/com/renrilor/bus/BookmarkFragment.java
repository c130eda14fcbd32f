/*
 * Shows the user's bookmarked stops and lines in one list with two toggle buttons, opens a
 * bookmark when its row is tapped and deletes bookmarks by position. Every server call goes
 * through ApiRequestTask with this fragment as the callback. onSuccess reads the reply and records
 * what comes next in reLogin and requestType, and onFinished then starts that follow-up: a
 * re-login, a retry or nothing. The requesting flag allows one request at a time, so follow-ups
 * are chained from onFinished after the flag is cleared. Picking a line first loads its route
 * description, and the line screen opens only when that reply is done.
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
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.renrilor.bis.http.ApiRequestTask;
import com.renrilor.bis.http.ResultCallback;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookmarkFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, ResultCallback<String> {
   private Button stopButton;
   private Button lineButton;
   private TextView titleText;
   private ListView listView;
   /**
    * Once a load or a toggle assigns it, its items list is the same object as stopList or
    * lineList, so changes to those lists show after notifyDataSetChanged.
    */
   private BookmarkFragment.BookmarkAdapter adapter;
   private FrameLayout progressLayout;
   private ApiRequestTask task;
   /**
    * Tells which list is on screen; only onClick changes it, and a load or a delete reads it to
    * pick a list.
    */
   private boolean showingStops = true;
   /**
    * Holds bookmarks whose type is "S"; lineList holds every other type. Each bookmark list reply
    * clears both and fills them again.
    */
   private ArrayList<JSONObject> stopList = new ArrayList<>();
   private ArrayList<JSONObject> lineList = new ArrayList<>();
   /**
    * onClick and onItemClick share this, so a button tap and a row tap within 300 ms of each other
    * also count as a double tap.
    */
   private long lastClickTime = 0L;
   /**
    * Index in lineList of the line waiting for its route description, or -1 when there is none;
    * onFinished opens that line and resets this.
    */
   private int selectedLine = -1;
   /**
    * Last rtDesc received; it is passed to the line screen.
    */
   private String routeDesc = "";
   /**
    * Set when a request starts and cleared in onFinished; every request method and both click
    * handlers return early while it is set.
    */
   private boolean requesting = false;
   /**
    * Pending request kind: 2 route description, 5 bookmark list, 6 bookmark change, -1 none. It
    * survives a re-login so that onFinished can retry it.
    */
   private int requestType = -1;
   /**
    * The arguments of the last changeBookmark call, kept so onFinished can send the same change
    * again after a re-login.
    */
   private String bookmarkCode = null;
   private String bookmarkType = null;
   private String bookmarkAction = null;
   /**
    * Set when the server answers with code 2 or 4; onFinished then logs in, and the login reply
    * clears it.
    */
   private boolean reLogin = false;

   /**
    * Removes the row from the list on screen, asks the server to apply action "D" to it and
    * redraws. The row leaves the screen before the reply arrives; an out-of-range position throws
    * and is only logged.
    */
   private void deleteBookmark(int position) {
      try {
         JSONObject bookmark = this.showingStops ? this.stopList.remove(position) : this.lineList.remove(position);
         this.changeBookmark(bookmark.getString("type"), bookmark.getString("code"), "D");
         this.adapter.notifyDataSetChanged();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * getView returns null before onCreateView has returned, which is the case when loadBookmarks
    * runs from it, so the guard skips hiding then.
    */
   private void hideKeyboard() {
      View view = this.getView();
      if(view != null) {
         ((InputMethodManager)this.getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
               .hideSoftInputFromWindow(view.getWindowToken(), 0);
      }
   }

   // Static accessor for deleteBookmark(int)
   static void deleteBookmarkAt(BookmarkFragment fragment, int position) {
      // Lets code outside the fragment delete a row; position is the adapter row, an index into
      // the list on screen.
      fragment.deleteBookmark(position);
   }

   /**
    * Fetches the named route's description; the line screen opens from onFinished once it arrives.
    * Ignored while another request runs.
    */
   private void loadRouteDesc(String name) {
      if(!this.requesting) {
         this.hideKeyboard();
         this.requesting = true;
         this.progressLayout.setVisibility(View.VISIBLE);
         // Kept until a successful reply, so a re-login can repeat this request.
         this.requestType = 2;
         this.task = new ApiRequestTask(this, 1, 1);
         this.task.execute(ApiRequestTask.buildApiUrl(2, name, null, null, null, SessionStore.getInstance().getSessionKey()));
      }
   }

   /**
    * Sends one bookmark change for the given type and code; deleteBookmark passes action "D". The
    * arguments go into fields first so onFinished can send them again after a re-login. The call
    * is ignored while another request runs.
    */
   private void changeBookmark(String type, String code, String action) {
      if(!this.requesting) {
         this.hideKeyboard();
         this.requesting = true;
         this.progressLayout.setVisibility(View.VISIBLE);
         this.requestType = 6;
         this.bookmarkType = type;
         this.bookmarkCode = code;
         this.bookmarkAction = action;
         this.task = new ApiRequestTask(this, 1, 2);
         // These values reach the task through setSettingParams rather than the URL, together with
         // the current session key.
         this.task.setSettingParams(type, code, action, SessionStore.getInstance().getSessionKey());
         this.task.execute(ApiRequestTask.addBookmarkUrl());
      }
   }

   /**
    * Fetches every bookmark of the session; onSuccess splits them into stopList and lineList.
    */
   private void loadBookmarks() {
      if(!this.requesting) {
         this.hideKeyboard();
         this.requesting = true;
         this.progressLayout.setVisibility(View.VISIBLE);
         this.requestType = 5;
         this.task = new ApiRequestTask(this, 1, 1);
         this.task.execute(ApiRequestTask.buildApiUrl(5, null, null, null, null, SessionStore.getInstance().getSessionKey()));
      }
   }

   /**
    * Logs in with the stored credentials; onSuccess saves the new session key.
    */
   private void login() {
      if(!this.requesting) {
         this.hideKeyboard();
         this.requesting = true;
         this.progressLayout.setVisibility(View.VISIBLE);
         SessionStore store = SessionStore.getInstance();
         // requestType is left untouched, so the request that needed the re-login is still pending
         // when this one ends.
         this.task = new ApiRequestTask(this, 1, 2);
         this.task.setLoginParams(store.getEmail(), store.getPassword(), store.getMemberType());
         this.task.execute(ApiRequestTask.loginUrl());
      }
   }

   /**
    * Only hides the progress layer and shows the message; requesting, reLogin and requestType keep
    * their values.
    */
   @Override
   public void onFailure(String message) {
      this.progressLayout.setVisibility(View.GONE);
      Toast.makeText(this.getContext(), message, Toast.LENGTH_SHORT).show();
   }

   @Override
   public void onSuccess(String response, String requestUrl, String postParams) {
      try {
         JSONObject json = new JSONObject(response);
         JSONObject result = json.getJSONObject("result");
         boolean showMessage = false;
         String code = result.getString("code");
         String message = result.getString("message");
         // A non-numeric code throws here, and the catch below drops the pending request.
         int resultCode = Integer.parseInt(code);
         if(resultCode > 0) {
            // The re-login itself failed: the stored session is cleared, listener.checkLoggedIn is
            // called and nothing is retried.
            if(this.reLogin) {
               this.reLogin = false;
               this.requestType = -1;
               SessionStore.getInstance().clearSession(this.getContext());
               listener.checkLoggedIn();
               showMessage = true;
            } else if(resultCode != 2 && resultCode != 4) {
               showMessage = true;
               this.reLogin = false;
               this.requestType = -1;
            } else {
               // Log in again, then retry the pending request
               this.reLogin = true;
            }

            if(showMessage) {
               Toast.makeText(this.getContext(), message, Toast.LENGTH_LONG).show();
            }
         } else {
            // The body of a bookmark change reply is not read; only its code matters.
            if(this.reLogin || this.requestType != 6) {
               JSONObject body = json.getJSONObject("body");
               // Reply to the re-login: requestType is kept so onFinished retries the original
               // request.
               if(this.reLogin) {
                  String sessionKey = body.getString("sessionKey");
                  SessionStore.getInstance().saveSessionKey(this.getContext(), sessionKey);
                  this.reLogin = false;
                  return;
               }

               if(this.requestType == 5) {
                  JSONArray list = body.getJSONArray("list");
                  // The reply replaces what an earlier load put in the lists.
                  this.stopList.clear();
                  this.lineList.clear();
                  // With an empty list the adapter items are not reassigned, but both lists have
                  // already been cleared.
                  if(list.length() > 0) {
                     for(int index = 0; index < list.length(); ++index) {
                        JSONObject bookmark = list.getJSONObject(index);
                        String type = bookmark.getString("type");
                        ArrayList<JSONObject> target;
                        // Any type other than "S" goes to lineList.
                        if(type.equals("S")) {
                           target = this.stopList;
                        } else {
                           target = this.lineList;
                        }

                        target.add(bookmark);
                     }

                     // Needed because the adapter starts with its own empty list rather than
                     // either of these.
                     this.adapter.items = this.showingStops ? this.stopList : this.lineList;
                  }

                  this.adapter.notifyDataSetChanged();
               } else if(this.requestType == 2) {
                  JSONArray list = body.getJSONArray("list");
                  // Only the first entry is read; an empty list leaves routeDesc as it was.
                  if(list.length() > 0) {
                     JSONObject route = list.getJSONObject(0);
                     this.routeDesc = route.getString("rtDesc");
                  }
               }
            }

            // Clearing this makes onFinished end the chain instead of retrying.
            this.requestType = -1;
         }
      } catch (Exception e) {
         e.printStackTrace();
         // An unreadable reply is not sent again.
         this.reLogin = false;
         this.requestType = -1;
      }
   }

   @Override
   public void onFinished() {
      // Cleared first because each method called below returns at once while it is set.
      this.requesting = false;
      this.hideKeyboard();
      if(this.reLogin) {
         this.login();
      } else {
         // Follows the pending kind: 6 resends the saved change, 2 fetches the description of
         // selectedLine again, and 5, the only other kind set here, reloads the list.
         int type = this.requestType;
         if(type == 6) {
            this.changeBookmark(this.bookmarkType, this.bookmarkCode, this.bookmarkAction);
         } else if(type == 2) {
            this.loadRouteDesc(this.lineList.get(this.selectedLine).optString("name"));
         } else if(type > 0) {
            this.loadBookmarks();
         } else {
            // No request is pending, so the chain has ended.
            this.progressLayout.setVisibility(View.GONE);
            int position = this.selectedLine;
            // Opened once: a later request that completes must not open it again.
            this.selectedLine = -1;
            // Only a line row click sets selectedLine, so it is -1 unless a route description was
            // requested.
            if(position >= 0) {
               try {
                  JSONObject line = this.lineList.get(position);
                  // Passes the line's code and name and the last description received.
                  listener.openResult(8, 256, line.getString("code"), line.getString("name"), true, this.routeDesc);
               } catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }
   }

   @Override
   public NetworkInfo getNetworkInfo() {
      // getActiveNetworkInfo gives null when no network is active, and that null is returned as
      // is.
      ConnectivityManager manager = (ConnectivityManager)this.getHostActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
      return manager.getActiveNetworkInfo();
   }

   @Override
   public void onClick(View view) {
      // Ignore clicks within 300 ms of the previous one
      if(System.currentTimeMillis() - this.lastClickTime < 300L) {
         return;
      }
      this.lastClickTime = System.currentTimeMillis();
      // The tap time is already recorded when a tap made during a request is dropped.
      if(this.requesting) {
         return;
      }
      boolean showStops;
      switch(view.getId()) {
         // Acts only when the other list is showing; a tap on the active button returns before
         // showingStops is touched.
         case R.id.btn_bookmark_line:
            if(!this.requesting && this.showingStops) {
               this.titleText.setText(R.string.bookmark_line);
               this.lineButton.setTextColor(b.g.a.a_2.a(this.getContext(), R.color.bookmark_type_bg));
               // The pressed button gets a white background and the other button gets the
               // bookmark_type_bg color.
               this.lineButton.setBackgroundResource(R.color.white);
               this.stopButton.setTextColor(b.g.a.a_2.a(this.getContext(), R.color.white));
               this.stopButton.setBackgroundResource(R.color.bookmark_type_bg);
               // Points the adapter at the list itself, so later loads and deletes on lineList
               // show here.
               this.adapter.items = this.lineList;
               this.adapter.notifyDataSetChanged();
               showStops = false;
               break;
            }
            return;
         case R.id.btn_bookmark_stop:
            if(!this.requesting && !this.showingStops) {
               this.titleText.setText(R.string.bookmark_stop);
               this.stopButton.setTextColor(b.g.a.a_2.a(this.getContext(), R.color.bookmark_type_bg));
               this.stopButton.setBackgroundResource(R.color.white);
               this.lineButton.setTextColor(b.g.a.a_2.a(this.getContext(), R.color.white));
               this.lineButton.setBackgroundResource(R.color.bookmark_type_bg);
               this.adapter.items = this.stopList;
               this.adapter.notifyDataSetChanged();
               showStops = true;
               break;
            }
            return;
         default:
            return;
      }
      // Reached only through a break, so showingStops changes only on a real switch.
      this.showingStops = showStops;
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_bookmark, container, false);
      this.stopButton = (Button)view.findViewById(R.id.btn_bookmark_stop);
      this.lineButton = (Button)view.findViewById(R.id.btn_bookmark_line);
      this.stopButton.setOnClickListener(this);
      this.lineButton.setOnClickListener(this);
      this.titleText = (TextView)view.findViewById(R.id.tv_title);
      this.listView = (ListView)view.findViewById(R.id.lv_bookmark_list);
      this.adapter = new BookmarkFragment.BookmarkAdapter();
      this.listView.setAdapter(this.adapter);
      this.listView.setOnItemClickListener(this);
      this.progressLayout = (FrameLayout)view.findViewById(R.id.fl_progress);
      // progressLayout and adapter must be set before this call, since the load shows the progress
      // layer and its reply fills the adapter.
      this.loadBookmarks();
      return view;
   }

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      // Uses the same 300 ms window and the same lastClickTime as onClick.
      if(System.currentTimeMillis() - this.lastClickTime < 300L) {
         return;
      }
      this.lastClickTime = System.currentTimeMillis();
      if(this.requesting) {
         return;
      }
      try {
         // A stop goes to the host at once with its coordinates; a line first needs its route
         // description.
         if(this.showingStops) {
            JSONObject stop = this.stopList.get(position);
            String code = stop.getString("code");
            String name = stop.getString("name");
            double latitude = stop.getDouble("lati");
            double longitude = stop.getDouble("longi");
            listener.onLocationPicked(code, name, true, latitude, longitude);
         } else {
            JSONObject line = this.lineList.get(position);
            // Recorded before the request so onFinished knows which line to open or whose
            // description to fetch again.
            this.selectedLine = position;
            String name = line.getString("name");
            this.loadRouteDesc(name);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Shows the rows of items, numbered from 1, each with a delete button.
    */
   class BookmarkAdapter extends BaseAdapter {
      private ArrayList<JSONObject> items = new ArrayList<>();
      final BookmarkFragment bookmarkFragment = BookmarkFragment.this;

      private BookmarkAdapter() {
      }

      @Override
      public int getCount() {
         return this.items.size();
      }

      @Override
      public Object getItem(int position) {
         return null;
      }

      @Override
      public long getItemId(int position) {
         return position;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         if(convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookmark_list_in_item, parent, false);
         }

         TextView numberText = (TextView)convertView.findViewById(R.id.tv_bookmark_num);
         TextView nameText = (TextView)convertView.findViewById(R.id.tv_bookmark_title);
         ImageButton deleteButton = (ImageButton)convertView.findViewById(R.id.ibtn_bookmark_delete);
         BookmarkFragment.ViewHolder holder;
         // The holder is kept as the delete button's tag, so a recycled row reuses it.
         if(deleteButton.getTag() != null) {
            holder = (BookmarkFragment.ViewHolder)deleteButton.getTag();
         } else {
            holder = new BookmarkFragment.ViewHolder();
            deleteButton.setTag(holder);
         }

         // Updated on every bind, since a recycled row may now stand at another position.
         holder.position = position;
         deleteButton.setTag(holder);
         deleteButton.setOnClickListener(new TagClickListener(this));
         // Row numbers start at 1, so position 0 shows "1".
         String number = String.format(Locale.getDefault(), "%d", position + 1);
         numberText.setText(number);

         try {
            // A bookmark without a name leaves the recycled row's old text in place.
            String name = this.items.get(position).getString("name");
            nameText.setText(name);
         } catch (Exception e) {
            e.printStackTrace();
         }

         return convertView;
      }
   }

   /**
    * Carries the row position bound to a delete button through the button's tag.
    */
   class ViewHolder {
      public int position = 0;
   }
}
