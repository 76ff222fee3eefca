package g.a.a;

import b.a.ab;
import b.a.ai;

import g.m;

/**
 * Each subscription runs the call returned by a.e(), never a itself.
 */
final class b_2<T> extends ab<m<T>> {
    private final g.b_2<T> a;

    b_2(g.b_2<T> originalCall) {
        this.a = originalCall;
    }

    @Override
    protected void e(ai<? super m<T>> observer) {
        g.b_2<T> call = a.e();
        a_2<T> callback = new a_2<>(call, observer);
        // onSubscribe comes before call.a(callback), so the observer can dispose before any
        // response arrives.
        observer.onSubscribe(callback);
        call.a(callback);
    }

    private static final class a_2<T> implements b.a.c.c_2, g.d_2<T> {
        private final g.b_2<?> b_4;
        private final ai<? super m<T>> c;
        /**
         * volatile because j_() may run on a different thread from the callbacks.
         */
        private volatile boolean d;
        boolean a = false;

        a_2(g.b_2<?> call, ai<? super m<T>> observer) {
            this.b_4 = call;
            this.c = observer;
        }

        @Override
        public void onResponse(g.b_2<T> call, m<T> response) {
            if (d) return;

            try {
                c.onNext(response);

                if (!d) {
                    // a is set before onComplete. If onComplete throws, the throwable goes to
                    // b.a.k.a_2.a and not to onError, so no error follows completion.
                    a = true;
                    c.onComplete();
                }
            } catch (Throwable t) {
                if (a) {
                    b.a.k.a_2.a(t);
                } else if (!d) {
                    try {
                        c.onError(t);
                    } catch (Throwable inner) {
                        b.a.d.b_2.b(inner);
                        b.a.k.a_2.a(new b.a.d.a_2(t, inner));
                    }
                }
            }
        }

        @Override
        public void onFailure(g.b_2<T> call, Throwable t) {
            if (call.d()) return;

            try {
                c.onError(t);
            } catch (Throwable inner) {
                b.a.d.b_2.b(inner);
                b.a.k.a_2.a(new b.a.d.a_2(t, inner));
            }
        }

        @Override
        public void j_() {
            // d is set before b_4.c(), so a response arriving during cancellation is dropped.
            d = true;
            b_4.c();
        }

        @Override
        public boolean b() {
            return d;
        }
    }
}
