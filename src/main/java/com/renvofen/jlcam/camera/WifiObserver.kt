package com.renvofen.jlcam.camera

/**
 * These two values distinguish a lost Wi-Fi link from a newly made connection.
 */
const val WIFI_EVENT_LOST=1
const val WIFI_EVENT_CONNECTION=2
