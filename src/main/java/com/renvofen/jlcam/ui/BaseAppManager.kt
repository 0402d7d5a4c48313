package com.renvofen.jlcam.ui

import android.app.Activity
import android.util.Log

object BaseAppManager {

    private val mActivities: MutableList<Activity> = mutableListOf()

    @Synchronized
    fun addActivity(activity: Activity) {
        mActivities += activity
    }

    /**
     * Not synchronized, so the count may be stale while another thread adds or removes.
     */
    fun size(): Int = mActivities.size

    @Synchronized
    fun removeActivity(activity: Activity) {
        if (mActivities.contains(activity)) {
            mActivities -= activity
        }
    }

    /**
     * Finishes every tracked activity of exactly this class; subclasses are not matched, since
     * javaClass is compared by equality.
     */
    @Synchronized
    fun finishActivity(activity: Class<out BaseAppCompatActivity>) {
        // Walked from the end: finish (BaseAppCompatActivity.finish) removes the activity from the
        // list, which shifts only the entries already visited.
        mActivities.indices.reversed().forEach {
            if (mActivities[it].javaClass == activity) {
                mActivities[it].finish()
            }
        }
        // The second pass drops entries whose finish did not remove them.
        val it = mActivities.iterator()
        while (it.hasNext()) {
            if (it.next().javaClass == activity) {
                it.remove()
            }
        }
    }

    @Synchronized
    fun clear() {
        Log.d("123->", "activityListSize:${mActivities.size}")
        // The list is re-read after each finish, as finishing may change it
        var index = mActivities.lastIndex
        while (index > -1) {
            val next = mActivities[index]
            // Removing first keeps the loop from finding the same activity again if finish does
            // not remove it.
            removeActivity(next)
            next.finish()
            index = mActivities.lastIndex
        }
    }


}
