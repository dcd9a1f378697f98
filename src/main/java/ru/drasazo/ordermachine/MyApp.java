package ru.drasazo.ordermachine;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;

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
        // LocationService posts its "close to restaurant" notification on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    "OrderMachine", getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
