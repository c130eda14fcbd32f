/*
 * Runs the app's main screen: a drawer menu, a title bar and one container into which onNavigate
 * places the page fragment chosen from the menu. The static currentPage index names the page on
 * show, and each page's fragment tag equals currentPageName for that index, so onBackPressed can
 * look up the shown fragment and let it take the back key. As MainCallback the activity serves its
 * fragments by opening result screens, the place search and the login screen, and it hands their
 * results back through onActivityResult. onCreate looks up its views before its first
 * onNavigate(1), which shows the Main page.
 */
package com.renrilor.bus;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.libraries.places.compat.AutocompleteFilter;
import com.google.android.libraries.places.compat.ui.PlaceAutocomplete;

public class MainActivity extends b.j.a.k
        implements DrawerFragment.DrawerNavigationListener, View.OnClickListener, MainCallback {

    /**
     * Static, so the value is shared by every instance of the activity in the process; onNavigate,
     * onLocationPicked and onBackPressed set it, and currentPageName reads it.
     */
    private static int currentPage = 0;
    /**
     * onActivityResult uses these request codes to tell the place search result from the login
     * result.
     */
    private static final int REQUEST_CODE_AUTOCOMPLETE  = 1;
    private static final int REQUEST_CODE_LOGIN         = 2;

    private DrawerLayout drawerLayout;
    private StopSearchMapFragment mainFragment;
    private TextView titleText;
    private RelativeLayout titleBar;
    private DrawerFragment drawerFragment;

    /**
     * Maps currentPage to the tag its fragment was given in onNavigate, e.g. 3 gives
     * "Search_Path"; 6 and any unknown index fall back to "Main".
     */
    String currentPageName() {
        switch (currentPage) {
            case 0: return "Main";
            case 1: return "Bus_Info";
            case 2: return "Bus_Location";
            case 3: return "Search_Path";
            case 4: return "Notice";
            case 5: return "Bookmark";
            case 6:
            default: return "Main";
        }
    }

    @Override
    public void launchPlaceSearch() {
        // The search is limited to country code "PA" and shown full screen, and its result comes
        // back under REQUEST_CODE_AUTOCOMPLETE to be routed to the Search_Path fragment. If the
        // builder throws either caught exception, no search starts and nothing is reported.
        try {
            AutocompleteFilter filter = new AutocompleteFilter.Builder()
                    .setCountry("PA")
                    .build();
            Intent intent = new PlaceAutocomplete.IntentBuilder(PlaceAutocomplete.MODE_FULLSCREEN)
                    .setFilter(filter)
                    .build(this);
            startActivityForResult(intent, REQUEST_CODE_AUTOCOMPLETE);
        } catch (com.google.android.gms.common.h |
                 com.google.android.gms.common.g e) {
        }
    }

    @Override
    public void onNavigate(int selectedMenu) {
        BaseFragment targetFragment = null;
        String targetFragmentTag = "";
        if (drawerLayout.f(Gravity.START)) {
            drawerLayout.a(Gravity.START);
        }
        // Menu numbers map to pages: 1 Main (0), 3 Bus_Info (1), 4 Bus_Location (2), 5 Search_Path
        // (3), 7 Notice (4) and 8 Bookmark (5). Items 2, 6 and 9 start another activity instead
        // and leave targetFragment null, so no fragment change follows.
        switch (selectedMenu) {
            case 1:
                currentPage = 0;
                // The Main fragment is kept and reused with its search reset, so that later calls
                // on mainFragment from other methods find it.
                if (mainFragment != null) {
                    mainFragment.resetSearch();
                } else {
                    mainFragment = new StopSearchMapFragment();
                }
                targetFragment = mainFragment;
                titleText.setText(R.string.main_title_main);
                targetFragmentTag = "Main";
                break;
            case 3:
                currentPage = 1;
                // Bus_Info and Bus_Location share BusInfoFragment and tell the two apart by its
                // page field, which is set to the new currentPage, 1 or 2.
                targetFragment = new BusInfoFragment();
                ((BusInfoFragment) targetFragment).page = currentPage;
                titleText.setText(R.string.main_title_bus_info);
                targetFragmentTag = "Bus_Info";
                break;
            case 4:
                currentPage = 2;
                targetFragment = new BusInfoFragment();
                ((BusInfoFragment) targetFragment).page = currentPage;
                titleText.setText(R.string.main_title_bus_location);
                targetFragmentTag = "Bus_Location";
                break;
            case 5:
                currentPage = 3;
                targetFragment = new PathSearchFragment();
                titleText.setText(R.string.main_title_search_path);
                targetFragmentTag = "Search_Path";
                break;
            case 6:
                Intent wazeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://waze.com/ul"));
                startActivity(wazeIntent);
                break;
            case 7:
                currentPage = 4;
                targetFragment = new NoticeFragment();
                titleText.setText(R.string.main_title_notice);
                targetFragmentTag = "Notice";
                break;
            case 8:
                // checkLoggedIn returns true when no session exists, and by then it has already
                // started the login screen. So the Bookmark page opens only for a logged-in user;
                // otherwise currentPage is left as it was.
                if (!checkLoggedIn()) {
                    currentPage = 5;
                    targetFragment = new BookmarkFragment();
                    titleText.setText(R.string.main_title_bookmark);
                    targetFragmentTag = "Bookmark";
                }
                break;
            case 9:
                // Logging out clears the stored session and restarts this activity with
                // FLAG_ACTIVITY_CLEAR_TOP.
                SessionStore.getInstance().clearSession(this);
                Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
                restartIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(restartIntent);
                break;
            case 2:
                Intent loginIntent = new Intent(this, LoginActivity.class);
                startActivityForResult(loginIntent, REQUEST_CODE_LOGIN);
                break;
        }
        // currentPage was set above, so here it tells whether the new page is Main. The tag given
        // must match currentPageName for that index, because onBackPressed and onActivityResult
        // look fragments up by these names.
        if (targetFragment != null) {
            b.j.a.o fm = getSupportFragmentManager();
            // Main always goes in under the tag "Main"; only the other pages pass through the
            // extra a(null) call before being placed.
            if (currentPage == 0) {
                for (int i = 0; i < fm.b(); i++) {
                    fm.e();
                }
                b.j.a.B fragmentTransaction = fm.a();
                fragmentTransaction.b(R.id.container, targetFragment, "Main");
                fragmentTransaction.a();
            } else {
                for (int i = 0; i < fm.b(); i++) {
                    fm.e();
                }
                b.j.a.B fragmentTransaction = fm.a();
                fragmentTransaction.a((String) null);
                fragmentTransaction.b(R.id.container, targetFragment, targetFragmentTag);
                fragmentTransaction.a();
            }
        }
    }

    @Override
    public void openResult(int lineType, int resultType, String code, String title, boolean bookmark, String locationInfo) {
        // A resultType of 256 opens LineResultActivity with lineType as its mode, 257 opens
        // LocationResultActivity without a mode, and any other value does nothing. Both screens
        // read the same "intent_line_result_*" extra keys.
        switch (resultType) {
            case 256:
                Intent lineIntent = new Intent(this, LineResultActivity.class);
                lineIntent.putExtra("intent_line_result_mode", lineType);
                lineIntent.putExtra("intent_line_result_code", code);
                lineIntent.putExtra("intent_line_result_title", title);
                lineIntent.putExtra("intent_line_result_bookmark", bookmark);
                lineIntent.putExtra("intent_line_result_description", locationInfo);
                startActivity(lineIntent);
                break;
            case 257:
                Intent locationIntent = new Intent(this, LocationResultActivity.class);
                locationIntent.putExtra("intent_line_result_code", code);
                locationIntent.putExtra("intent_line_result_title", title);
                locationIntent.putExtra("intent_line_result_bookmark", bookmark);
                locationIntent.putExtra("intent_line_result_description", locationInfo);
                startActivity(locationIntent);
                break;
        }
    }

    @Override
    public void onLocationPicked(String code, String name, boolean bookmark, double lat, double lng) {
        // The parent class's onBackPressed is called directly, skipping this class's override, so
        // mainFragment.resetSearch does not run and the stop selected just after is not cleared.
        // mainFragment is non-null here because onCreate's onNavigate(1) creates it.
        currentPage = 0;
        titleText.setText(R.string.main_title_main);
        super.onBackPressed();
        mainFragment.selectStop(code, name, bookmark, lat, lng);
    }

    // true hides the title bar, false shows it
    @Override
    public void setTitleBarHidden(boolean hidden) {
        titleBar.setVisibility(hidden ? View.GONE : View.VISIBLE);
    }

    @Override
    public void refreshNavigation() {
        drawerFragment.refreshLoginState();
    }

    /**
     * Despite its name, returns true when the user is not logged in, after starting LoginActivity
     * for REQUEST_CODE_LOGIN. It returns false when a session key exists, and callers then go
     * ahead.
     */
    @Override
    public boolean checkLoggedIn() {
        if (!SessionStore.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivityForResult(intent, REQUEST_CODE_LOGIN);
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // After a successful login the drawer is refreshed; a cancelled or failed login
            // changes nothing.
            case REQUEST_CODE_LOGIN:
                if (resultCode == RESULT_OK) {
                    drawerFragment.refreshLoginState();
                    break;
                }
                break;
            case REQUEST_CODE_AUTOCOMPLETE:
                // The place search result is forwarded to the Search_Path page when the manager
                // returns a fragment for that tag; otherwise the result is dropped.
                b.j.a.h fragment = getSupportFragmentManager().a("Search_Path");
                if (fragment != null) {
                    ((PathSearchFragment) fragment).onActivityResult(requestCode, resultCode, data);
                    break;
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.f(Gravity.START)) {
            drawerLayout.a(Gravity.START);
            return;
        }
        // Through consumesBackPress, the shown page's fragment gets the first chance at the back
        // key. If it does not take it, the activity returns to Main, resets its search and then
        // runs the default back handling.
        b.j.a.h fragment = getSupportFragmentManager().a(currentPageName());
        BaseFragment baseFragment = (BaseFragment) fragment;
        if (baseFragment.consumesBackPress()) {
            return;
        }
        currentPage = 0;
        titleText.setText(R.string.main_title_main);
        mainFragment.resetSearch();
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.ibtn_drawer_menu && !drawerLayout.f(Gravity.START)) {
            drawerLayout.g(Gravity.START);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The views must be looked up before onNavigate(1), which writes to titleText, uses
        // drawerLayout and creates mainFragment for the later callbacks.
        setContentView(R.layout.activity_main);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerFragment = (DrawerFragment) getSupportFragmentManager().a(R.id.fm_navigation_drawer);
        findViewById(R.id.ibtn_drawer_menu).setOnClickListener(this);
        titleBar = findViewById(R.id.rl_main_title_bar);
        titleText = findViewById(R.id.tv_title_bar_title);
        onNavigate(1);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // For request code 4, mainFragment.startLocationUpdates is told whether every requested
        // permission was granted; an empty result array counts as not granted.
        if (requestCode == 4) {
            if (!PermissionHelper.allGranted(grantResults)) {
                mainFragment.startLocationUpdates(false);
            } else {
                mainFragment.startLocationUpdates(true);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The drawer is refreshed on every resume, so it reflects a login or logout done in
        // another activity.
        drawerFragment.refreshLoginState();
    }
}
