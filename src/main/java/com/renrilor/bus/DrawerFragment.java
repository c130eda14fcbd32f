/*
 * Drawer menu that turns taps on nine LinearLayout buttons into numbered navigation requests for
 * its host. onAttach requires the host context to implement DrawerNavigationListener and keeps it
 * until onDetach. onCreateView inflates the drawer, makes this object the click listener of every
 * button and applies the login state. refreshLoginState reads SessionStore to show either the home
 * button with the app name or the logout button with the stored email, so it needs onCreateView to
 * have run first.
 */
package com.renrilor.bus;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DrawerFragment extends b.j.a.h implements View.OnClickListener {
    /**
     * Implemented by the host; onNavigate receives the menu number that onClick picked, from 1 to
     * 9.
     */
    public interface DrawerNavigationListener {
        void onNavigate(int menu);
    }
    /**
     * Set in onAttach and cleared in onDetach.
     */
    private DrawerNavigationListener navigationListener;

    private LinearLayout homeButton;
    private LinearLayout logoutButton;
    private TextView titleView;

    /**
     * The host can call this again after a login or logout to update the drawer. It uses the views
     * found in onCreateView, which are null before that runs.
     */
    public void refreshLoginState(){
        if (SessionStore.getInstance().isLoggedIn()){
            this.homeButton.setVisibility(View.GONE);
            this.titleView.setText(SessionStore.getInstance().getEmail());
            this.logoutButton.setVisibility(View.VISIBLE);
        }else{
            this.homeButton.setVisibility(View.VISIBLE);
            this.titleView.setText(getString(R.string.app_name));
            this.logoutButton.setVisibility(View.GONE);
        }
    }

    /**
     * Time of the last accepted click in milliseconds, used by the 300 ms debounce in onClick.
     */
    private long lastClickTime = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Failing here makes a host that lacks the listener crash at attach time, with a message
        // naming the context, rather than on the first tap.
        if (context instanceof DrawerNavigationListener) {
            this.navigationListener = (DrawerNavigationListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement DrawerNavigationListener");
        }
    }

    @Override
    public void onClick(View view) {
        // A tap less than 300 ms after the last accepted one is ignored: after a tap at 800, a tap
        // at 1000 is dropped and the stored time stays 800.
        if ((System.currentTimeMillis() - this.lastClickTime) < 300){
            return;
        }
        this.lastClickTime = System.currentTimeMillis();
        int id = view.getId();
        // Stays -1 for any id not listed, and the check below then turns the click into a no-op.
        int navId = -1;
        switch (id){
            // The first two buttons do not follow button order: button 01 sends 2 and button 02
            // sends 1. From button 03 on, the number matches the button.
            case R.id.ll_btn_navi_01:
                navId = 2;
                break;
            case R.id.ll_btn_navi_02:
                navId = 1;
                break;
            case R.id.ll_btn_navi_03:
                navId = 3;
                break;
            case R.id.ll_btn_navi_04:
                navId = 4;
                break;
            case R.id.ll_btn_navi_05:
                navId = 5;
                break;
            case R.id.ll_btn_navi_06:
                navId = 6;
                break;
            case R.id.ll_btn_navi_07:
                navId = 7;
                break;
            case R.id.ll_btn_navi_08:
                navId = 8;
                break;
            case R.id.ll_btn_navi_09:
                navId = 9;
                break;
        }
        if (navId < 0) return;
        this.navigationListener.onNavigate(navId);
    }

    public DrawerFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.navigation_drawer, container, false);

        // Buttons 01 and 09 are kept as fields because refreshLoginState toggles their visibility;
        // the other buttons only need a listener.
        this.homeButton = (LinearLayout)view.findViewById(R.id.ll_btn_navi_01);
        this.titleView = (TextView)view.findViewById(R.id.tv_drawer_title);
        LinearLayout button02 = (LinearLayout)view.findViewById(R.id.ll_btn_navi_02);
        LinearLayout button03 = (LinearLayout)view.findViewById(R.id.ll_btn_navi_03);
        LinearLayout button04 = (LinearLayout)view.findViewById(R.id.ll_btn_navi_04);
        LinearLayout button05 = (LinearLayout)view.findViewById(R.id.ll_btn_navi_05);
        LinearLayout button06 = (LinearLayout)view.findViewById(R.id.ll_btn_navi_06);
        LinearLayout button07 = (LinearLayout)view.findViewById(R.id.ll_btn_navi_07);
        LinearLayout button08 = (LinearLayout)view.findViewById(R.id.ll_btn_navi_08);
        this.logoutButton = (LinearLayout)view.findViewById(R.id.ll_btn_navi_09);

        this.homeButton.setOnClickListener(this);
        button02.setOnClickListener(this);
        button03.setOnClickListener(this);
        button04.setOnClickListener(this);
        button05.setOnClickListener(this);
        button06.setOnClickListener(this);
        button07.setOnClickListener(this);
        button08.setOnClickListener(this);
        this.logoutButton.setOnClickListener(this);

        // Runs once the views exist, so the drawer opens in the state that matches the current
        // session.
        this.refreshLoginState();

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The listener is looked up again on the next onAttach.
        this.navigationListener = null;
    }

}
