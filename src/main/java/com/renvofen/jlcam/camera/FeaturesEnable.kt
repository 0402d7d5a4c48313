/*
 * Three mutable feature switches, each false until a caller sets it.
 */
package com.renvofen.jlcam.camera

class FeaturesEnable {
    var localImagePrint =false
    var remoteImagePrint=false
    var nightMode = false
}
