package g.a.a;

import io.reactivex.Observable;
import io.reactivex.Observer;

import retrofit2.Response;

/**
 * Each subscription runs the call returned by a.clone(), never a itself.
 */
final class b_2<T> extends Observable<Response<T>> {
    private final retrofit2.Call<T> a;

    b_2(retrofit2.Call<T> originalCall) {
        this.a = originalCall;
    }

    @Override
    protected void subscribeActual(Observer<? super Response<T>> observer) {
        retrofit2.Call<T> call = a.clone();
        a_2<T> callback = new a_2<>(call, observer);
        // onSubscribe comes before call.enqueue(callback), so the observer can dispose before any
        // response arrives.
        observer.onSubscribe(callback);
        call.enqueue(callback);
    }

    private static final class a_2<T> implements io.reactivex.disposables.Disposable, retrofit2.Callback<T> {
        private final retrofit2.Call<?> b_4;
        private final Observer<? super Response<T>> c;
        /**
         * volatile because dispose() may run on a different thread from the callbacks.
         */
        private volatile boolean d;
        boolean a = false;

        a_2(retrofit2.Call<?> call, Observer<? super Response<T>> observer) {
            this.b_4 = call;
            this.c = observer;
        }

        @Override
        public void onResponse(retrofit2.Call<T> call, Response<T> response) {
            if (d) return;

            try {
                c.onNext(response);

                if (!d) {
                    // a is set before onComplete. If onComplete throws, the throwable goes to
                    // io.reactivex.plugins.RxJavaPlugins.onError and not to onError, so no error follows completion.
                    a = true;
                    c.onComplete();
                }
            } catch (Throwable t) {
                if (a) {
                    io.reactivex.plugins.RxJavaPlugins.onError(t);
                } else if (!d) {
                    try {
                        c.onError(t);
                    } catch (Throwable inner) {
                        io.reactivex.exceptions.Exceptions.throwIfFatal(inner);
                        io.reactivex.plugins.RxJavaPlugins.onError(new io.reactivex.exceptions.CompositeException(t, inner));
                    }
                }
            }
        }

        @Override
        public void onFailure(retrofit2.Call<T> call, Throwable t) {
            if (call.isCanceled()) return;

            try {
                c.onError(t);
            } catch (Throwable inner) {
                io.reactivex.exceptions.Exceptions.throwIfFatal(inner);
                io.reactivex.plugins.RxJavaPlugins.onError(new io.reactivex.exceptions.CompositeException(t, inner));
            }
        }

        @Override
        public void dispose() {
            // d is set before b_4.cancel(), so a response arriving during cancellation is dropped.
            d = true;
            b_4.cancel();
        }

        @Override
        public boolean isDisposed() {
            return d;
        }
    }
}
