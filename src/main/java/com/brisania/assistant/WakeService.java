package com.brisania.assistant;

import android.util.Log;

public class WakeService {

    static final String TAG = "Brisania";

    static void log(String s) {
        Log.i(TAG, s);
    }
}
