/*
 * Makes the account authenticator reachable by binding: each bind creates a new
 * DrasazoAuthenticator tied to this service and returns its binder.
 */
package ru.drasazo.ordermachine.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.drasazo.ordermachine.authentication.DrasazoAuthenticator;

/**
 * Allows Account Manager to access the DrasazoAuthenticator
 *
 */
public class DrasazoAuthenticatorService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return new DrasazoAuthenticator(this).getIBinder();
    }
}
