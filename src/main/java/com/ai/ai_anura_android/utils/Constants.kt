/*
 * Shared string constants: preference keys for device tokens, study configuration, its hash and
 * measurement results, plus the DFX service's REST and WebSocket endpoints, license key and study
 * ID.
 */
package com.ai.ai_anura_android.utils

//== Preferences keys ==
internal const val KEY_DEVICE_TOKEN = "ai.dordevik.anurasdk.sample.deviceToken"
internal const val KEY_DEVICE_REFRESH_TOKEN = "ai.dordevik.anurasdk.sample.deviceRefreshToken"
internal const val KEY_DFX_EXTRACTION_LIBRARY_STUDY_CONFIG = "ai.dordevik.anurasdk.sample.studyFile"
internal const val KEY_STUDY_HASH = "ai.dordevik.anurasdk.sample.studyHash"

//== Measurement results key ==
internal const val KEY_MEASUREMENT_RESULTS = "ai.dordevik.anurasdk.sample.MeasurementResults"

//DFX 服务的密钥
internal  const val DFX_REST_URL =  "https://api.deepaffex.cn"
/**
 * Same host as the REST endpoint, reached over the secure WebSocket scheme.
 */
internal  const val DFX_WS_URL   =  "wss://api.deepaffex.cn"
internal  const val DFX_LICENSE_KEY =  "YOUR_DFX_LICENSE_KEY"
internal  const val DFX_STUDY_ID   =  "YOUR_DFX_STUDY_ID"
