/*
 * Base for the app's fragments: on attach it requires the host to implement MainCallback and keeps
 * it as listener, on create it reads the "param1" and "param2" string arguments, and on destroy it
 * cancels its ApiRequestTask if one is set. Subclasses override consumesBackPress to take the back
 * key, and MainActivity asks them before its own back handling.
 */
package com.renrilor.bus;

import android.content.Context;
import android.os.Bundle;

import com.renrilor.bis.http.ApiRequestTask;
import com.renrilor.bis.http.ResultCallback;

public class BaseFragment extends b.j.a.h {
    private ApiRequestTask task;
    private ResultCallback<String> loader;
    private b.j.a.k hostActivity;
    protected String paramOne;
    protected String paramTwo;
    protected MainCallback listener;

    public void cancelTask() {
        if (task != null) {
            task.cancel(true);
        }
    }

    public b.j.a.k getHostActivity() {
        return hostActivity;
    }

    /**
     * Returning true makes MainActivity.onBackPressed stop without leaving the page.
     */
    public boolean consumesBackPress() {
        return false;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof b.j.a.k) {
            hostActivity = (b.j.a.k) context;
        }
        // Attaching to a host that does not implement MainCallback fails at once with a
        // RuntimeException.
        if (context instanceof MainCallback) {
            listener = (MainCallback) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement MainCallback");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            paramOne = getArguments().getString("param1");
            paramTwo = getArguments().getString("param2");
        }
    }

    @Override
    public void onDestroy() {
        cancelTask();
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        loader = null;
    }
}
