// Stand-in for the support library's Fragment (shrunk name h): a part of a screen with its own life, run by an o inside a k.
package b.j.a;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class h {
    k act;
    o child;
    int id, cid;
    String tag;
    View view;
    boolean resumed;
    LayoutInflater inflater;

    public void onAttach(Context context) {}
    public void onCreate(Bundle savedInstanceState) {}
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return null; }
    public void onResume() {}
    public void onPause() {}
    public void onDestroy() {}
    public void onDetach() {}
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public Context getContext() { return act; }
    public k getActivity() { return act; }
    public View getView() { return view; }
    public Bundle getArguments() { return null; } // the app never gives a fragment arguments
    public Resources getResources() { return act.getResources(); }
    public String getString(int resId) { return act.getString(resId); }
    public void startActivity(Intent intent) { act.startActivity(intent); }

    public o getChildFragmentManager() {
        if (child == null) child = new o(act, this);
        return child;
    }

    // The activity's inflater, cloned so that <fragment> tags go to this fragment's child manager.
    public LayoutInflater getLayoutInflater() {
        if (inflater == null) {
            inflater = LayoutInflater.from(act).cloneInContext(act);
            inflater.setFactory2(getChildFragmentManager());
        }
        return inflater;
    }
}
