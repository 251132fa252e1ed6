/*
 * Keeps a process-wide handle to the Application and a stack of live ComponentActivity instances.
 * On startup the App stores itself in its companion, which the top-level app property reads
 * lazily. It also registers lifecycle callbacks that push each created ComponentActivity and
 * remove it again when it is destroyed. finishActivities walks that stack so callers can close
 * every tracked screen at once.
 */
package com.bellelor.supercats

import android.app.Activity
import android.app.Application
import android.os.Bundle
import androidx.activity.ComponentActivity
import java.util.Stack
import timber.log.Timber

/**
 * Reads instance on first use, so any access before App.onCreate has run fails on the
 * uninitialized lateinit.
 */
val app by lazy { App.instance }

class App : Application() {
    /**
     * Holds activities in creation order; plain Activity types that are not ComponentActivity are
     * logged but never tracked.
     */
    val backStack = Stack<ComponentActivity>()
    override fun onCreate() {
        super.onCreate()
        instance = this

        registerActivityLifecycleCallbacks(
            object : ActivityLifecycleCallbacks {
                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    Timber.d("[${this@App.javaClass.simpleName}][onActivityCreated]")
                    if (activity is ComponentActivity) {
                        backStack.push(activity)
                    }
                }

                override fun onActivityStarted(activity: Activity) {
                    Timber.d("[${this@App.javaClass.simpleName}][onActivityStarted]")
                }

                override fun onActivityResumed(activity: Activity) {
                    Timber.d("[${this@App.javaClass.simpleName}][onActivityResumed]")
                }

                override fun onActivityPaused(activity: Activity) {
                    Timber.d("[${this@App.javaClass.simpleName}][onActivityPaused]")
                }

                override fun onActivityStopped(activity: Activity) {
                    Timber.d("[${this@App.javaClass.simpleName}][onActivityStopped]")
                }

                override fun onActivitySaveInstanceState(
                    activity: Activity,
                    savedInstanceState: Bundle
                ) {
                    Timber.d("[${this@App.javaClass.simpleName}][onActivitySaveInstanceState]")
                }

                override fun onActivityDestroyed(activity: Activity) {
                    Timber.d("[${this@App.javaClass.simpleName}][onActivityDestroyed]")
                    // Removing here keeps destroyed activities out of the stack; removing one that
                    // was never pushed has no effect.
                    backStack.remove(activity)
                }
            }
        )
    }

    fun finishActivities() {
        for (activity in backStack)
            activity.finishAndRemoveTask()
    }

    companion object {
        lateinit var instance: App
            private set
    }

}
