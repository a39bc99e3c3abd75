// Stands in for genius-kit's Run (no registry serves it): working replacement. onUiSync runs the call on
// the main thread and blocks the caller until it has returned.
package net.qiujuer.genius.kit.handler;

import android.os.Handler;
import android.os.Looper;

import net.qiujuer.genius.kit.handler.runable.Func;

import java.util.concurrent.CountDownLatch;

public final class Run {
    private Run() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T onUiSync(final Func<T> func) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            return func.call();
        }
        final Object[] result = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    result[0] = func.call();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return (T) result[0];
    }
}
