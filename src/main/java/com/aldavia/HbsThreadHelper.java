package com.aldavia;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

public class HbsThreadHelper {
    /**
     * Runs callable on handler's thread and blocks until it returns its value. On that thread
     * already, it runs inline, since posting and waiting would never finish.
     */
    public static <T> T WaitOnThreadRun(Handler handler, Callable<T> callable) {
        FutureTask<T> task = new FutureTask<T>(callable);
        if (Looper.myLooper() == handler.getLooper()) {
            task.run();
        } else {
            handler.post(task);
        }
        try {
            return task.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
