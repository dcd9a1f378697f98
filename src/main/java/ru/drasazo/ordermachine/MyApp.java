package ru.drasazo.ordermachine;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import ru.drasazo.ordermachine.util.LogTree;

import timber.log.Timber;

/**
 * The application. get() gives the running instance to code without a context. As the
 * Configuration.Provider it lets WorkManager initialise on first use.
 */
public class MyApp extends Application implements Configuration.Provider {

    private static MyApp mInstance;

    public static MyApp get() {
        return mInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        Timber.plant(new LogTree());
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
