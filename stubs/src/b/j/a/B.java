// Stand-in for the support library's FragmentTransaction (shrunk name B): a replace, optionally kept on the back stack, run after commit.
package b.j.a;

import java.util.ArrayList;

public class B {
    final o fm;
    final ArrayList<h> old = new ArrayList<>();
    int cid;
    h f;
    String tag;
    boolean back;

    B(o fm) { this.fm = fm; }

    public B a(String name) { back = true; return this; }

    public B b(int containerId, h fragment, String tag) {
        cid = containerId;
        f = fragment;
        this.tag = tag;
        return this;
    }

    public void a() { fm.post(() -> fm.run(this)); }
}
