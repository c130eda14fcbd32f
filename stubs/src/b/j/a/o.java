// Stand-in for the support library's FragmentManager (shrunk name o): runs fragments' lives, layout <fragment> tags and a back stack; commits and pops run later on the main Handler, in order.
package b.j.a;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public class o implements LayoutInflater.Factory2 {
    private static final String NS = "http://schemas.android.com/apk/res/android";
    final k act;
    final h parent;
    final ArrayList<h> added = new ArrayList<>();
    final ArrayList<B> stack = new ArrayList<>();
    private final ArrayList<Runnable> pending = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    boolean resumed;

    o(k act, h parent) {
        this.act = act;
        this.parent = parent;
    }

    public B a() { return new B(this); }

    public int b() { return stack.size(); }

    public void e() { post(this::pop); }

    /**
     * Only added fragments are searched, while the library also finds fragments kept on the back
     * stack.
     */
    public h a(String tag) {
        for (int i = added.size() - 1; i >= 0; i--) if (added.get(i).tag != null && added.get(i).tag.equals(tag)) return added.get(i);
        return null;
    }

    public h a(int id) {
        for (int i = added.size() - 1; i >= 0; i--) if (added.get(i).id == id) return added.get(i);
        return null;
    }

    void post(Runnable r) {
        pending.add(r);
        handler.post(this::exec);
    }

    void exec() {
        while (!pending.isEmpty()) pending.remove(0).run();
    }

    void run(B t) {
        for (h g : new ArrayList<>(added)) {
            if (g.cid == t.cid && g != t.f) {
                t.old.add(g);
                remove(g, t.back);
            }
        }
        if (!added.contains(t.f)) add(t.f, t.cid, t.tag);
        if (t.back) stack.add(t);
    }

    void pop() {
        if (stack.isEmpty()) return;
        B t = stack.remove(stack.size() - 1);
        if (added.contains(t.f)) remove(t.f, false);
        for (h g : t.old) add(g, g.cid, g.tag);
    }

    private void attach(h f) {
        f.act = act;
        f.onAttach(act);
        // No state is ever saved, so onCreate always gets null, while the library passes the saved
        // state after recreation.
        f.onCreate(null);
    }

    private void add(h f, int cid, String tag) {
        if (f.act == null) attach(f);
        f.cid = f.id = cid;
        f.tag = tag;
        added.add(f);
        ViewGroup c = (ViewGroup) (parent == null ? act.findViewById(cid) : parent.view.findViewById(cid));
        if (c == null) throw new IllegalArgumentException("No view for id 0x" + Integer.toHexString(cid));
        f.view = f.onCreateView(f.getLayoutInflater(), c, null);
        if (f.view != null) c.addView(f.view);
        if (resumed) resume(f, true);
    }

    /**
     * A fragment leaving for the back stack only gets onPause and loses its view, while the
     * library also calls onStop and onDestroyView.
     */
    private void remove(h f, boolean keep) {
        resume(f, false);
        if (f.view != null && f.view.getParent() != null) ((ViewGroup) f.view.getParent()).removeView(f.view);
        f.view = null;
        added.remove(f);
        if (!keep) destroy(f);
    }

    private static void resume(h f, boolean on) {
        if (f.resumed == on) return;
        f.resumed = on;
        if (on) f.onResume();
        if (f.child != null) f.child.resume(on);
        if (!on) f.onPause();
    }

    private static void destroy(h f) {
        if (f.act == null) return;
        resume(f, false);
        if (f.child != null) f.child.destroy();
        f.onDestroy();
        f.onDetach();
        f.act = null;
        f.child = null;
        f.inflater = null;
    }

    void resume(boolean on) {
        resumed = on;
        for (h f : new ArrayList<>(added)) resume(f, on);
    }

    void destroy() {
        pending.clear();
        for (h f : new ArrayList<>(added)) destroy(f);
        for (B t : stack) for (h f : t.old) destroy(f);
        added.clear();
        stack.clear();
    }

    // A <fragment android:name=".." android:id=".."/> tag: makes (or, when its parent's view is made again,
    // reuses) the fragment and gives its view in the tag's place.
    @Override
    public View onCreateView(View parentView, String name, Context context, AttributeSet attrs) {
        if (!"fragment".equals(name)) return null;
        String cls = attrs.getAttributeValue(NS, "name");
        if (cls == null) cls = attrs.getAttributeValue(null, "class");
        int id = attrs.getAttributeResourceValue(NS, "id", View.NO_ID);
        // A tag without android:id never finds an earlier fragment, while the library also looks
        // one up by tag and by container id.
        h f = id == View.NO_ID ? null : a(id);
        if (f == null) {
            try {
                f = (h) context.getClassLoader().loadClass(cls).getConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot make fragment " + cls, e);
            }
            f.id = id;
            f.tag = attrs.getAttributeValue(NS, "tag");
            added.add(f);
            attach(f);
        }
        f.view = f.onCreateView(f.getLayoutInflater(), (ViewGroup) parentView, null);
        if (f.view == null) throw new IllegalStateException("Fragment " + cls + " made no view");
        f.view.setId(id);
        return f.view;
    }

    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        return onCreateView(null, name, context, attrs);
    }
}
