// Stand-in for Google Play services' task-completion listener.
package c.b.a.a.i;

public interface e<T> {
    void onComplete(k<T> task);
}
