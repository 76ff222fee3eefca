package g.a.a;

import b.a.ab;
import b.a.ai;

import g.m;

/**
 * call.a() runs inside e, so the response is emitted on the subscribing thread.
 */
final class c_2<T> extends ab<m<T>> {
    private final g.b_2<T> a;

    c_2(g.b_2<T> originalCall) {
        this.a = originalCall;
    }

    @Override
    protected void e(ai<? super m<T>> observer) {
        g.b_2<T> call = a.e();
        a_2 disposable = new a_2(call);
        observer.onSubscribe(disposable);

        boolean terminated = false;
        try {
            m<T> response = call.a();
            // Disposal is checked before each emission, because the observer may dispose during
            // onNext.
            if (!disposable.b()) {
                observer.onNext(response);
            }
            if (!disposable.b()) {
                // Set before onComplete, so a throw from onComplete goes to b.a.k.a_2.a and not to
                // onError.
                terminated = true;
                observer.onComplete();
            }
        } catch (Throwable t) {
            b.a.d.b_2.b(t);
            if (terminated) {
                b.a.k.a_2.a(t);
            } else if (!disposable.b()) {
                try {
                    observer.onError(t);
                } catch (Throwable inner) {
                    b.a.d.b_2.b(inner);
                    b.a.k.a_2.a(new b.a.d.a_2(t, inner));
                }
            }
        }
    }

    private static final class a_2 implements b.a.c.c_2 {
        private final g.b_2<?> a;
        private volatile boolean b;

        a_2(g.b_2<?> call) {
            this.a = call;
        }

        @Override
        public void j_() {
            // b is set before a.c(), so the checks in e stop emitting once disposal starts.
            b = true;
            a.c();
        }

        @Override
        public boolean b() {
            return b;
        }
    }
}
