package com.example.ar_goto

import android.location.Location

/** Holds the latest fix for the AR guidance view. */
object ARLocationManager {
    @Volatile
    var lastLocation: Location? = null
        private set

    fun updateLocation(location: Location) {
        lastLocation = location
    }
}
