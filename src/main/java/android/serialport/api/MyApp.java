/*
 * Application subclass that creates one SharedState instance when the application object is built.
 */
package android.serialport.api;

import android.app.Application;

import unnamed.SharedState;

public class MyApp extends Application {

    public SharedState appState = new SharedState();
}
