/*
 * Callbacks that BaseFragment fragments call on their host activity to navigate, show results,
 * toggle the title bar and check login.
 */
package com.renrilor.bus;

public interface MainCallback {
    void launchPlaceSearch();
    void openResult(int lineType, int resultType, String code, String title,
                    boolean bookmark, String locationInfo);
    void onLocationPicked(String code, String title, boolean bookmark, double lat, double lng);
    void setTitleBarHidden(boolean hidden);
    void refreshNavigation();
    boolean checkLoggedIn();
}
