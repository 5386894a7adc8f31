/*
 * Attaches the application to ParentPush right after the platform's own onCreate runs.
 */
package com.milador.questu.parent

import android.app.Application

import com.milador.questu.parent.push.ParentPush

class QuestUApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        ParentPush.attach(this)
    }
}
