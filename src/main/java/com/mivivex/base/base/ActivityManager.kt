/*
 * Tracks open activities as a stack of weak references, so screens can be looked up, finished by
 * class, or all closed before the process ends. BaseActivity pushes a fresh WeakReference in
 * onCreate and removes by referent in onDestroy, so the last element is the most recently
 * registered activity still present. Lookups by class drop references whose activity has been
 * collected as they walk the stack. exitApp finishes every activity, asks the system to kill the
 * package's background processes, then ends the process.
 */
package com.mivivex.base.base

import android.app.Activity
import android.content.Context
import android.util.Log
import java.lang.ref.WeakReference
import java.util.Stack
import kotlin.system.exitProcess

class ActivityManager private constructor() {

    /**
     * Weak references keep an entry from holding an activity alive, so get() on any entry may
     * return null.
     */
    private val activityStack = Stack<WeakReference<Activity>>()

    companion object {
        val instance: ActivityManager by lazy {
            ActivityManager()
        }
    }

    /**
     * 获取Activity的个数
     *
     * @return 返回Activity的大小
     */
    fun getActivityNumbers() = activityStack.size

    /**
     * 添加Activity到栈
     *
     * @param activity
     */
    fun addActivity(activity: WeakReference<Activity>) {
        activityStack.add(activity)
    }

    /**
     * 移除指定的Activity
     *
     * @param activity
     */
    fun removeActivity(activity: WeakReference<Activity>) {
        // WeakReference不重写equals，需按引用的Activity比较
        val target = activity.get()
        // Removes entries equal to the given reference or pointing to the same activity, so a new
        // wrapper made in onDestroy still matches the one added in onCreate.
        activityStack.removeAll { it == activity || (target != null && it.get() == target) }
    }

    /**
     * 获得当前的Activity（即最上面一个）
     *
     * @return 当前的Activity
     */
    fun getTopActivity(): Activity? {
        if (activityStack.isEmpty()) return null
        // Also returns null when the top entry's activity has already been garbage collected.
        return activityStack.lastElement().get()
    }

    /**
     * 根据类名结束指定Activity
     *
     * @param cls
     */
    fun killActivity(cls: Class<*>) {
        try {
            val it = activityStack.listIterator()
            while (it.hasNext()) {
                val activity = it.next().get()
                if (activity == null) {
                    it.remove()
                    continue
                }
                // Matches the exact class only, so subclasses do not count; the break means only
                // the first match from the oldest end is finished.
                if (activity.javaClass == cls) {
                    it.remove()
                    activity.finish()
                    break
                }
            }
        } catch (e: Exception) {
            Log.e("ActivityManager", e.message.toString())
        }
    }

    /**
     * 栈中是否存在指定类的Activity（同时清除已回收的引用）
     */
    fun hasActivity(cls: Class<*>): Boolean {
        try {
            val it = activityStack.listIterator()
            while (it.hasNext()) {
                val activity = it.next().get()
                if (activity == null) {
                    it.remove()
                    continue
                }
                if (activity.javaClass == cls) {
                    return true
                }
            }
        } catch (e: Exception) {
            Log.e("ActivityManager", e.message.toString())
        }
        return false
    }

    private fun clearAllActivity() {
        try {
            val it = activityStack.listIterator()
            while (it.hasNext()) {
                // Finishes each activity still alive and drops every entry, leaving the stack
                // empty.
                it.next().get()?.finish()
                it.remove()
            }
        } catch (ex: Exception) {
            Log.e("ActivityManager", ex.message.toString())
        }
    }

    /**
     * 退出整个App
     */
    fun exitApp(context: Context) {
        //结束所有的Activity
        clearAllActivity()
        val activityMgr =
            context.getSystemService(Context.ACTIVITY_SERVICE) as android.app.ActivityManager
        activityMgr.killBackgroundProcesses(context.packageName)
        exitProcess(0)
    }

}
