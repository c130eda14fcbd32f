// Stand-in for Google Play services' Task with its listeners; finished, so listeners run at once.
package c.b.a.a.i;

import android.app.Activity;

public class k<T> extends com.google.android.gms.tasks.Task<T> {
    public k(T result, Exception failure) {
        super(result, failure);
    }

    public k<T> a(Activity activity, e<T> listener) {
        listener.onComplete(this);
        return this;
    }

    public k<T> a(Activity activity, g<? super T> listener) {
        if (failure == null) listener.onSuccess(result);
        return this;
    }
}
