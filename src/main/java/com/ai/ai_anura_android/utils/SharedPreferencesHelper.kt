package com.ai.ai_anura_android.utils

import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A String property kept in the app's shared preferences under [key], read as [default] while
 * unset. [initialize] must run before the first read or write.
 */
class SharedPreferencesHelper(private val key: String, private val default: String) :
    ReadWriteProperty<Any?, String> {

    companion object {
        private const val PREFERENCES_NAME = "ai_anura_android"

        /**
         * Reading it before initialize throws UninitializedPropertyAccessException.
         */
        lateinit var context: Context
            private set

        @JvmStatic
        fun initialize(context: Context) {
            // The application context is kept, so no activity is held.
            this.context = context.applicationContext
        }

        val preferences: SharedPreferences
            get() = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)
    }

    override fun getValue(thisRef: Any?, property: KProperty<*>): String =
        preferences.getString(key, default) ?: default

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: String) {
        // apply writes asynchronously; later reads through preferences already see the new value.
        preferences.edit().putString(key, value).apply()
    }
}
