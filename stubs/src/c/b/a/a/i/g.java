// Stand-in for Google Play services' task-success listener.
package c.b.a.a.i;

public interface g<T> {
    void onSuccess(T result);
}
