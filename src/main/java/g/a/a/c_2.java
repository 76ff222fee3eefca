package g.a.a;

import io.reactivex.Observable;
import io.reactivex.Observer;

import retrofit2.Response;

/**
 * call.execute() runs inside subscribeActual, so the response is emitted on the subscribing thread.
 */
final class c_2<T> extends Observable<Response<T>> {
    private final retrofit2.Call<T> a;

    c_2(retrofit2.Call<T> originalCall) {
        this.a = originalCall;
    }

    @Override
    protected void subscribeActual(Observer<? super Response<T>> observer) {
        retrofit2.Call<T> call = a.clone();
        a_2 disposable = new a_2(call);
        observer.onSubscribe(disposable);

        boolean terminated = false;
        try {
            Response<T> response = call.execute();
            // Disposal is checked before each emission, because the observer may dispose during
            // onNext.
            if (!disposable.isDisposed()) {
                observer.onNext(response);
            }
            if (!disposable.isDisposed()) {
                // Set before onComplete, so a throw from onComplete goes to io.reactivex.plugins.RxJavaPlugins.onError and not to
                // onError.
                terminated = true;
                observer.onComplete();
            }
        } catch (Throwable t) {
            io.reactivex.exceptions.Exceptions.throwIfFatal(t);
            if (terminated) {
                io.reactivex.plugins.RxJavaPlugins.onError(t);
            } else if (!disposable.isDisposed()) {
                try {
                    observer.onError(t);
                } catch (Throwable inner) {
                    io.reactivex.exceptions.Exceptions.throwIfFatal(inner);
                    io.reactivex.plugins.RxJavaPlugins.onError(new io.reactivex.exceptions.CompositeException(t, inner));
                }
            }
        }
    }

    private static final class a_2 implements io.reactivex.disposables.Disposable {
        private final retrofit2.Call<?> a;
        private volatile boolean b;

        a_2(retrofit2.Call<?> call) {
            this.a = call;
        }

        @Override
        public void dispose() {
            // b is set before a.cancel(), so the checks in subscribeActual stop emitting once disposal starts.
            b = true;
            a.cancel();
        }

        @Override
        public boolean isDisposed() {
            return b;
        }
    }
}
