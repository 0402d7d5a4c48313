/*
 * Stores one boolean setting in private shared preferences; init must run first, because the
 * setter and getter use the lateinit context and throw without it.
 */
package com.renvofen.jlcam

import android.content.Context
import android.content.SharedPreferences

object Preferences {
    private const val NAME = "_Preferences"
    private lateinit var context:Context
    fun init(context: Context){
        // Keeping the application context stops the singleton from holding on to the caller's
        // activity.
        this.context=context.applicationContext
    }
    private fun getSharePreferences():SharedPreferences{
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE)
    }
    private var defaultSaveToAlbum:Boolean=false
    fun setDefaultSaveToAlbum(value: Boolean) {
        defaultSaveToAlbum=value
        getSharePreferences().edit().also {
            it.putBoolean("defaultSaveToAlbum",value)
            it.apply()
        }
    }
    /**
     * Reads from storage, not from the field, so this returns false until a value has been saved.
     */
    fun getDefaultSaveToAlbum():Boolean{
        return getSharePreferences().getBoolean("defaultSaveToAlbum",false)
    }

}
