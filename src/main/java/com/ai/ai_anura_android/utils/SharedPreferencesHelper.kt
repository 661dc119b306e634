package com.ai.ai_anura_android.utils

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A `var` delegate over one key of the app's shared preferences. The preferences are looked up on
 * every read and write, so a delegate may be created before [initialize] has run.
 */
class SharedPreferencesHelper<T>(private val key: String, private val default: T) : ReadWriteProperty<Any?, T> {
    companion object {
        private lateinit var preferences: SharedPreferences

        /**
         * Opens the app's default shared preferences; calling it again opens the same file.
         */
        fun initialize(application: Application) {
            preferences = application.getSharedPreferences(application.packageName + "_preferences", Context.MODE_PRIVATE)
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: Any?, property: KProperty<*>): T = with(preferences) {
        when (default) {
            is String -> getString(key, default)
            is Int -> getInt(key, default)
            is Long -> getLong(key, default)
            is Float -> getFloat(key, default)
            is Boolean -> getBoolean(key, default)
            else -> throw IllegalArgumentException("Unsupported preference type for $key")
        } as T
    }

    override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
        with(preferences.edit()) {
            when (value) {
                is String -> putString(key, value)
                is Int -> putInt(key, value)
                is Long -> putLong(key, value)
                is Float -> putFloat(key, value)
                is Boolean -> putBoolean(key, value)
                else -> throw IllegalArgumentException("Unsupported preference type for $key")
            }
            apply()
        }
    }
}
