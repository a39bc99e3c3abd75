/*
 * Empty Application subclass keeping all default android.app.Application behaviour.
 */
package com.example.gif;

import android.app.Application;

public class AntsApplication extends Application {

}
