// Stand-in for AppCompat's AppCompatActivity: the screens' base, a FragmentActivity (b.j.a.k).
package androidx.appcompat.app;

public class AppCompatActivity extends b.j.a.k {
}
