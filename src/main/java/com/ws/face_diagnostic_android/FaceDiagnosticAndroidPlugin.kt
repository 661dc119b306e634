/*
 * Connects a Flutter app to native Android code. onAttachedToEngine opens the
 * "face_diagnostic_android" method channel and the "flutter_gromore_ads_event" event channel, then
 * hands a PEM certificate from assets to MdidSdkHelper; onAttachedToActivity makes a
 * PluginDelegate the stream handler and registers two platform view factories. onMethodCall sends
 * each method to one of three paths: a device-info snapshot, a persistent device identifier, or ad
 * calls that go to TTAdManagerHolder and TTAdvManager. The identifier path runs on an IO coroutine
 * under a shared Mutex and tries the in-memory cache, then SharedPreferences, then the SDK
 * listener, and answers on the main thread. The ad methods read the activity field, so
 * onAttachedToActivity must run before them.
 */
package com.ws.face_diagnostic_android

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.media.AudioManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.os.SystemClock
import android.provider.Settings
import android.telephony.TelephonyManager
import android.util.Log
import android.webkit.WebView

import androidx.core.app.ActivityCompat

import com.bun.miitmdid.core.MdidSdkHelper
import com.ws.face_diagnostic_android.page.MediationSplashActivity
import com.ws.face_diagnostic_android.page.NativeBannerViewFactory
import com.ws.face_diagnostic_android.page.NativeViewFactory
import com.ws.face_diagnostic_android.page.TTAdvManager

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.NetworkInterface
import java.net.SocketException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** FaceDiagnosticAndroidPlugin */
class FaceDiagnosticAndroidPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {
  /**
   * Rebuilt on every activity attach and set as the event channel's stream handler, so stream
   * events reach the delegate made for the latest activity.
   */
  private lateinit var delegate: PluginDelegate

  /**
   * Kept from onAttachedToEngine because onAttachedToActivity runs later and needs it to build the
   * delegate and to reach the platform view registry.
   */
  private lateinit var bind : FlutterPlugin.FlutterPluginBinding

  private lateinit var channel: MethodChannel

  private lateinit var eventChannel: EventChannel

  /**
   * Application context, used for device queries, SharedPreferences and starting the splash
   * activity, so it outlives any single activity.
   */
  private lateinit var context: Context

  /**
   * Assigned only in onAttachedToActivity; as a lateinit, any ad call or overridePendingTransition
   * made before an activity is attached throws UninitializedPropertyAccessException.
   */
  private lateinit var activity: Activity

  private val TAG = "FaceDiagnosticAndroidPlugin"

  /**
   * Invoked only when the certificate asset reads as empty, and nothing in this class assigns it.
   */
  var callback: ((String?) -> Unit)? = null

  /**
   * Written by initAd and forwarded by showSplashAd to MediationSplashActivity, so a splash shown
   * before initAd forwards the initial empty string.
   */
  private var appId: String? = ""

  private var splashId: String? = ""

  private var floorId: String? = ""

  private var interstitialId: String? = ""

  private var rewardId: String? = ""

  /**
   * Holds the latest id from the SDK listener; the delayed main-thread post reads this field, not
   * the listener argument.
   */
  private var oaid: String? = ""

  /**
   * Shared by every getDeviceIds call, so only one lookup runs at a time and later callers find
   * the id the first one cached.
   */
  private val mutex = Mutex()

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    // Stored first because onAttachedToActivity, which runs after this, builds its delegate and
    // view factories from it.
    bind = flutterPluginBinding
    context = flutterPluginBinding.applicationContext
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "face_diagnostic_android")
    eventChannel = EventChannel(flutterPluginBinding.binaryMessenger, "flutter_gromore_ads_event")
    channel.setMethodCallHandler(this)


    // --- OAID(移动安全联盟) 支持
    // 必要的加固
    System.loadLibrary("msaoaidsec")
    // asset文件夹下的证书文件
    val pemCert: String = loadPemFromAssetFile(context, "face.oaid.pem")

    // Empty means loadPemFromAssetFile caught an IOException or the asset held nothing; InitCert
    // is then skipped.
    if (pemCert == ""){
      callback?.invoke("证书错误")
      return
    }
    // 因为涉及证书校验，所以调用此初始化方法，才能获取OAID，否则无法获取。
    MdidSdkHelper.InitCert(context, pemCert)
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    // A fresh delegate per attach, holding the activity from this binding.
    delegate = PluginDelegate(binding.activity, bind)
    eventChannel.setStreamHandler(delegate)

    activity = binding.activity
    registerFeedViewFactory()

    registerBannerViewFactory()
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    // A configuration change builds the delegate again and registers both view factories again
    // with the new activity.
    this.onAttachedToActivity(binding)
  }

  override fun onDetachedFromActivityForConfigChanges() {
    this.onDetachedFromActivity()
  }

  /**
   * Nothing is cleared, so activity and delegate keep the old activity until the next attach.
   */
  override fun onDetachedFromActivity() {}

  override fun onMethodCall(call: MethodCall, result: Result) {
    Log.d("zzzzzz" + "onMethodCall", "MethodChannel onMethodCall method:"
            + call.method + " arguments:" + call.arguments)
    // getOAID and the ad methods answer later from callbacks; every other branch answers before
    // returning.
    if (call.method == "getPlatformVersion") {
      result.success("Android " + android.os.Build.VERSION.RELEASE)
    } else if (call.method == "getAndroidDeviceInfo") {
      result.success(getAndroidDeviceInfo())
    } else if (call.method == "getOAID") {
      // A second guard around result, because Flutter does not allow one reply to be answered
      // twice, even if the id callback arrives more than once.
      val answered = AtomicBoolean(false)
      getDeviceIds(context) { tid ->
        if (answered.compareAndSet(false, true)) {
          result.success(tid)
        }
      }
    } else if (call.method == "initAd") {
      initAd(call, result)
    } else if (call.method == "showSplashAd") {
      showSplashAd(call, result)
    } else if (call.method == "loadInterstitialAd") {
      loadInterstitialAd(call, result)
    } else if (call.method == "showInterstitialAd") {
      showInterstitialAd(call, result)
    } else if (call.method == "loadRewardAd") {
      loadRewardAd(call, result)
    } else if (call.method == "showRewardAd") {
      showRewardAd(call, result)
    } else {
      result.notImplemented()
    }
  }

  @SuppressLint("HardwareIds")
  fun getAndroidDeviceInfo(): Map<String, String> {
    val packageManager = context.applicationContext.packageManager
    val packageInfo = packageManager.getPackageInfo(context.applicationContext.packageName,
            0)

    val map = HashMap<String, String>()
    val userAgent = WebView(context.applicationContext).settings.userAgentString

    map["userAgent"] = userAgent// 用户代理
    map["IP"] = getIPAddress()// IP地址
    map["MAC"] = ""// MAC地址

    map["OS"] = "0"// 操作系统 0：Android
    map["androidId"] = ""// Android ID（仅适用于Android）
    map["imei"] = ""// 设备的IMEI号（仅适用于Android）
    map["deviceBrand"] = Build.BRAND// 设备的品牌
    map["modle"] = Build.MODEL// 设备的型号
    map["phoneLanguage"] = Locale.getDefault().language//设备的语言
    map["appName"] = getAppName(context.applicationContext)// 应用程序名称
    map["phoneSystem"] = Build.VERSION.RELEASE// 设备系统版本
    map["osAndBuild"] = getOsAndBuild()// 操作系统和构建信息
    map["buildNumber"] = getBuildNumber()// 构建号
    map["appVersion"] = getAppVersion(context.applicationContext)// 应用程序版本
    // Milliseconds since the epoch at the moment the map is built.
    map["timestamp"] = System.currentTimeMillis().toString()
    map["bundleId"] = packageInfo.packageName// 应用程序的包名
    // Epoch milliseconds from getAppInstallTime, as a decimal string.
    map["installTime"] = getAppInstallTime(context.applicationContext).toString()// 应用程序安装时间
    map["countryCode"] = Locale.getDefault().country// 国家码
    // Read from the resources configuration, so it can differ from phoneLanguage, which comes from
    // the default Locale.
    map["language"] = context.applicationContext.resources.configuration.locale.language// 语言
    val phoneStorage = getPhoneStorage()
    // Both values are in bytes, from getPhoneStorage.
    map["diskTotalSpace"] = phoneStorage.first.toString()// 硬盘总空间
    map["diskFreeSpace"] = phoneStorage.second.toString()// 硬盘可用空间
    map["cpuCount"] = Runtime.getRuntime().availableProcessors().toString()// cpu数量
    map["proxy"] = ""// 代理
    // The list's toString form: "[]" when getprop printed nothing, otherwise one address inside
    // brackets.
    map["dns"] = getDNS().toString()// DNS
    map["carrier"] = getCarrierName(context.applicationContext)// 电信运营商
    // Whole percent from getBatteryLevel, or "-1" when no battery intent was available.
    map["batteryLevel1"] = getBatteryLevel(context.applicationContext).toString()// 电池电量
    map["batteryState"] = getBatteryStatus(context.applicationContext)// 电池状态
    // Raw index of the music stream, not a percentage.
    map["volume"] = getVolume(context.applicationContext).toString()// 音量
    val timezone = getTimezone()
    map["timezone"] = timezone.first// 时区
    map["timezoneName"] = timezone.second// 时区名称
    map["network"] = getNetworkState(context.applicationContext)// 网络状态
    // System.getProperty can return null, which toString turns into the text "null".
    map["kernVersion"] = System.getProperty("os.version").toString() // 内核版本
    map["brightness"] = getScreenBrightness(context.applicationContext).toString()// 亮度
    map["bootTime"] = getSystemStartupTime() // 系统启动时间
    // The key says dpi but the value is width*height in inches from getScreenSize.
    map["dpi"] = getScreenSize(context.applicationContext)// DPI
    return map
  }

  private fun getIPAddress(): String {
    try {
      val en = NetworkInterface.getNetworkInterfaces()
      while (en.hasMoreElements()) {
        val networkInterface: NetworkInterface = en.nextElement()
        val enumIpAddress = networkInterface.inetAddresses
        while (enumIpAddress.hasMoreElements()) {
          val inetAddress = enumIpAddress.nextElement()
          // Returns the first non-loopback private-range address met, so the result follows
          // interface enumeration order; with no match, or on SocketException, the method returns
          // an empty string.
          if (!inetAddress.isLoopbackAddress && inetAddress.isSiteLocalAddress) {
            return inetAddress.hostAddress
          }
        }
      }
    } catch (ex: SocketException) {
      ex.printStackTrace()
    }
    return ""
  }

  private fun getMACAddress(context: Context): String {
    val wifiManager = context.applicationContext.
    getSystemService(Context.WIFI_SERVICE) as WifiManager
    var macAddress:String = ""
    if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
      val wifiInfo = wifiManager.connectionInfo
      macAddress = wifiInfo?.macAddress.toString()
    }
    return macAddress
  }

  @SuppressLint("HardwareIds")
  internal fun getAndroidId(context: Context): String {
    val androidId = Settings.Secure.getString(
      context.contentResolver,
      Settings.Secure.ANDROID_ID
    )
    return androidId
  }

  private fun getIMEI(context: Context): String {
    val tm =
      context.applicationContext.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    return ""
  }

  fun getAppName(context: Context): String {
    val applicationInfo = context.applicationInfo
    val stringId = applicationInfo.labelRes
    // A labelRes of 0 means the label is a literal, so nonLocalizedLabel is used; otherwise the
    // string resource is resolved in the current locale.
    return if (stringId == 0) applicationInfo.nonLocalizedLabel.toString() else context.getString(
      stringId
    )
  }

  private fun getOsAndBuild(): String {
    try {
      val release = Build.VERSION.RELEASE
      val build = Build.VERSION.INCREMENTAL
      // For example, release "13" and incremental "X1" give "Version 13 (Build X1)".
      return "Version $release (Build $build)"
    } catch (e: Exception) {
      e.printStackTrace()
      return ""
    }
  }

  private fun getBuildNumber(): String {
    try {
      return Build.VERSION.INCREMENTAL
    } catch (e: Exception) {
      e.printStackTrace()
      return ""
    }
  }

  private fun getAppVersion(context: Context): String {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // versionName may be null, which maps to an empty string.
    return packageInfo.versionName ?: ""
  }

  private fun getAppInstallTime(context: Context): Long {
    val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
    // From API 28 the first install time is used; older versions use the last-modified time of the
    // APK at sourceDir.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      packageInfo.firstInstallTime
    } else {
      val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
      val file = File(appInfo.sourceDir)
      file.lastModified()
    }
  }

  private fun getPhoneStorage(): Pair<Long, Long> {
    val path = Environment.getDataDirectory().path
    val stat = StatFs(path)
    val blockSize = stat.blockSizeLong
    val availableBlocks = stat.availableBlocksLong
    val totalBlocks = stat.blockCountLong

    // Measures the data partition: total counts all blocks, free counts only blocks available to
    // apps, for example 1,000,000 blocks of 4096 bytes give 4,096,000,000 bytes.
    val totalSpace = totalBlocks * blockSize
    val freeSpace = availableBlocks * blockSize

    return Pair(totalSpace, freeSpace)
  }

  private fun getDNS(): List<String> {
    val dnsList = mutableListOf<String>()
    try {
      // Runs getprop as a child process and keeps only its first output line, so the list holds at
      // most one entry.
      val process = Runtime.getRuntime().exec("getprop net.dns1")
      val reader = BufferedReader(InputStreamReader(process.inputStream))

      val primaryDnsAddress = reader.readLine()
      if (primaryDnsAddress != null) {
        dnsList.add(primaryDnsAddress)
      }

      reader.close()
      process.destroy()
    } catch (e: IOException) {
      e.printStackTrace()
    }
    return dnsList
  }

  private fun getCarrierName(context: Context): String {
    val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as TelephonyManager
    return telephonyManager.networkOperatorName
  }

  private fun getBatteryStatus(context: Context): String {
    val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    // A null receiver only returns the sticky ACTION_BATTERY_CHANGED intent and registers nothing,
    // so nothing needs unregistering.
    val batteryStatus: Intent? = context.registerReceiver(null, ifilter)
    val status = batteryStatus?.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
    // FULL also counts as charging; a missing intent or any other status gives "Not Charging".
    val isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING ||
            status == BatteryManager.BATTERY_STATUS_FULL
    return if (isCharging) "Charging" else "Not Charging"
  }

  private fun getBatteryLevel(context: Context): Int {
    val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)
    val batteryStatus: Intent? = context.registerReceiver(null, ifilter)
    val level = batteryStatus?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
    val scale = batteryStatus?.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

    // For example, level 45 on scale 100 gives 45.0, cut to 45; a missing intent gives -1.
    return if (level != null && scale != null) {
      level * 100 / scale.toFloat()
    } else {
      -1
    }.toInt()
  }

  private fun getVolume(context: Context): Int {
    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
  }

  private fun getTimezone(): Pair<String, String> {
    val timezone = TimeZone.getDefault()
    return Pair(timezone.id, timezone.displayName)
  }

  @Suppress("DEPRECATION")
  private fun getNetworkState(context: Context): String {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork: Network? = connectivityManager.activeNetwork
    // Three outcomes: a transport name, "Unknown network state" when capabilities are null, or "No
    // network available" without an active network. Wi-Fi is checked first, so a network with both
    // transports reports Wi-Fi.
    return activeNetwork?.let {
      val networkCapabilities = connectivityManager.getNetworkCapabilities(it)
      return networkCapabilities?.let { capabilities ->
        when {
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> {
            "Wi-Fi"
          }
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> {
            "Cellular"
          }
          else -> {
            "Unknown"
          }
        }
      } ?: "Unknown network state"
    } ?: "No network available"
  }


  private fun getScreenBrightness(context: Context): Int {
    var brightness = 0
    try {
      // Raw value of the system setting; it stays 0 when the setting is missing.
      brightness = Settings.System.getInt(context.contentResolver, Settings.System.SCREEN_BRIGHTNESS)
    } catch (e: Settings.SettingNotFoundException) {
      e.printStackTrace()
    }
    return brightness
  }

  private fun getSystemStartupTime(): String {
    // Boot moment is wall-clock time minus elapsed realtime, for example 1,000,000 ms now and
    // 400,000 ms since boot give 600,000 ms, formatted in the default time zone.
    val startTime = System.currentTimeMillis() - SystemClock.elapsedRealtime()
    val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
    return sdf.format(Date(startTime))
  }

  private fun getScreenSize(context: Context): String {
    val displayMetrics = context.resources.displayMetrics
    val screenWidth = displayMetrics.widthPixels
    val screenHeight = displayMetrics.heightPixels
    // densityDpi is the bucketed density, not the measured xdpi or ydpi, so the inch values are
    // approximate.
    val density = displayMetrics.densityDpi

    // Width by height in inches: for example, 1080x2340 px at 440 dpi gives "2.4545...*5.3181...".
    val widthInches = screenWidth / density.toDouble()
    val heightInches = screenHeight / density.toDouble()

    return "$widthInches" + "*" + "$heightInches"
  }


  /**
   * 从assets文件中读取Pem证书内容
   *
   * @param context 上下文
   * @param assetFileName 文件名
   * @return 读取到的证书内容，读取失败时为空字符串
   */
  fun loadPemFromAssetFile(context: Context, assetFileName: String): String {
    // Appends '\n' after every line so the PEM text keeps its line structure.
    return try {
      val input: InputStream = context.assets.open(assetFileName)
      val reader = BufferedReader(InputStreamReader(input))
      val builder = StringBuilder()
      var line: String? = reader.readLine()
      while (line != null) {
        builder.append(line).append('\n')
        line = reader.readLine()
      }
      builder.toString()
    } catch (e: IOException) {
      ""
    }
  }

  /**
   * 获取设备标识：优先使用缓存或本地持久化的值，否则获取OAID，
   * OAID为空或以 0000 开头时改用AndroidId，再不行则生成UUID并持久化。
   * 使用Mutex互斥锁保证多次调用返回一致的结果。
   *
   * @param context
   * @param callback
   */
  fun getDeviceIds(context: Context, callback: (String) -> Unit) {
    // A flag for this call only, so this call's callback fires at most once however many times
    // innerGetDeviceIds reports.
    val answered = AtomicBoolean(false)
    // A new IO scope for each call, tied to no lifecycle.
    CoroutineScope(Dispatchers.IO).launch {
      // The lock is held until the id is known. The SDK listener fires later through a Handler,
      // so a second caller waits for it and then finds the id in cachedTid.
      mutex.withLock {
        // First branch: an id was already found earlier in this process.
        if (!cachedTid.isNullOrEmpty()) {
          // 使用 let 安全地调用 cachedTid，并执行回调
          cachedTid?.let { tid ->
            if (answered.compareAndSet(false, true)) {
              Log.d("+++++++" + "这已经不是第一次获取了，直接返回", tid)
              callbackOnMainThread(tid, callback)
            }
            // return@launch leaves from inside withLock, which releases the mutex on the way out.
            return@launch
          } // 如果不是第一次获取，使用已有的 tid
        } else {
          // Second branch: the first lookup in this process reads the id that storeTid saved in an
          // earlier run; a hit is cached and answered, a miss leaves cachedTid null and falls
          // through to the SDK lookup.
          cachedTid = context.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE)
                  .getString("plugin_device_tid", null)
          cachedTid?.let { tid ->
            if (answered.compareAndSet(false, true)) {
              Log.d("+++++++" + "这已经不是第一次获取了，从本地获取返回", tid)
              callbackOnMainThread(tid, callback)
            }
            return@launch
          } // 尝试从SharedPreferences获取并直接返回
        }

        // Completed by the callback below, which may run on the main thread; await suspends the
        // coroutine without blocking an IO thread.
        val idKnown = CompletableDeferred<Unit>()
        innerGetDeviceIds(context) { deviceId ->
          val finalId = if (!deviceId.isNullOrEmpty() && !deviceId.startsWith("0000")) {
            Log.d("+++++++" + "获取OAID", deviceId)
            deviceId
          } else {
            val androidId = getAndroidId(context)
            if (androidId.isEmpty()) {
              val uuid = UUID.randomUUID().toString()
              Log.d("+++++++" + "生成UUID", uuid)
              uuid
            } else {
              Log.d("+++++++" + "获取AndroidId", androidId)
              androidId
            }
          }
          // Saved and cached before replying, so the next caller to get the mutex takes the first
          // branch. A later callback from innerGetDeviceIds would overwrite both values but would
          // not reach this caller.
          storeTid(context, finalId)
          cachedTid = finalId
          if (answered.compareAndSet(false, true)) {
            callbackOnMainThread(finalId, callback)
          }
          idKnown.complete(Unit)
        }
        idKnown.await()
      }
    }
  }

  private fun callbackOnMainThread(value: String, callback: (String) -> Unit) {
    // Answers on the Android main thread, where Flutter's Result has to be answered.
    CoroutineScope(Dispatchers.Main).launch {
      callback(value)
    }
  }

  /**
   * Volatile so a value written from the main-thread SDK callback is visible to the next call's IO
   * coroutine; it lasts as long as this plugin instance.
   */
  @Volatile
  private var cachedTid: String? = null

  private fun storeTid(context: Context, tid: String) {
    // Same file and key that getDeviceIds reads; apply writes in the background, and cachedTid
    // covers reads made in this process meanwhile.
    val sharedPref = context.getSharedPreferences("DevicePrefs", Context.MODE_PRIVATE)
    val editor = sharedPref.edit()
    editor.putString("plugin_device_tid", tid)
    editor.apply()
  }


  private fun innerGetDeviceIds(context: Context, callback: (String?) -> Unit) {
    try {
      // 设置全局超时时间
      MdidSdkHelper.setGlobalTimeout(5 * 1000)

      val listener = { id: String? ->
        oaid = id
        Log.d("+++++++++AOID", oaid.toString())

        // 延迟300ms后在主线程调用回调函数
        val handler = Handler(Looper.getMainLooper())
        handler.postDelayed({
          // Reads the field when the post runs, so if the listener fired again within the delay,
          // both posts deliver the newer id.
          callback(oaid)
          Log.d("+++++++++call_back_AOID", oaid.toString())
        }, 300)
      }


      // The return code is checked at once; a failure calls callback with null here, and nothing
      // here stops the listener from calling back too, which is what the AtomicBoolean guards in
      // getDeviceIds and onMethodCall handle.
      val ret = MdidSdkHelper.InitSdk(context,
        true,
        InnerListen(listener)
      )
      // 除 1008610 与 1008614 外的返回码均视为获取失败
      if (ret != 1008610 && ret != 1008614) {
        Log.d("+++++++++AOID NOT Ok", ret.toString())
        callback.invoke(null)
      }
    } catch (e: Exception) {
      Log.d("+++++++++AOID NOT Ok", e.toString())
      callback.invoke(null)
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Clearing both handlers stops Flutter from sending calls or stream listens to this instance.
    channel.setMethodCallHandler(null)
    eventChannel.setStreamHandler(null)
  }

  fun initAd(call: MethodCall, result: Result) {
    // A missing argument stores null, which also replaces the appId later sent to the splash
    // activity.
    appId = call.argument<String?>("appId")
    TTAdManagerHolder.init(context, appId, object : TTAdManagerHolder.InitCallback {
      override fun success() {
        Log.d("zzzzzz", "success")
        result.success(true)
      }
      // Failure is answered as false, not as an error, so Dart gets a boolean either way.
      override fun fail(code: Int, msg: String) {
        Log.d("zzzzzz", "fail")
        result.success(false)
      }
    })
  }

  fun showSplashAd(call: MethodCall, result: Result) {
    splashId = call.argument<String?>("splashId")
    floorId = call.argument<String?>("floorId")
    val intent =
      Intent(context, MediationSplashActivity::class.java)
    intent.putExtra("appId", appId)
    intent.putExtra("splashId", splashId)
    intent.putExtra("floorId", floorId)
    // Required because context is the application context, not an activity.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
    // Zero enter and exit animations remove the transition; result is answered right away, not
    // when the splash closes.
    activity.overridePendingTransition(0, 0)
    result.success(true)
  }

  fun loadInterstitialAd(call: MethodCall, result: Result) {
    interstitialId = call.argument<String?>("interstitialId")
    // result is answered only from the completion lambda, always with true; no other reply is sent
    // from here.
    TTAdvManager.getInstance().loadInterstitialFullAd(activity, interstitialId,false) {
      result.success(true)
    }
  }

  fun showInterstitialAd(call: MethodCall, result: Result) {
    interstitialId = call.argument<String?>("interstitialId")
    // As with loading, the reply waits for the completion lambda, and a null interstitialId is
    // passed through unchanged.
    TTAdvManager.getInstance().showInterstitialFullAd(activity, interstitialId) {
      result.success(true)
    }
  }

  fun loadRewardAd(call: MethodCall, result: Result) {
    rewardId = call.argument<String?>("rewardId")
    // Same pattern as the interstitial load: true is sent only when the completion lambda runs.
    TTAdvManager.getInstance().loadTTRewardVideo(activity, rewardId,false) {
      result.success(true)
    }
  }

  fun showRewardAd(call: MethodCall, result: Result) {
    rewardId = call.argument<String?>("rewardId")
    TTAdvManager.getInstance().showTTRewardVideo(activity, rewardId) {
      result.success(true)
    }
  }

  // 信息流广告
  fun registerFeedViewFactory() {
    // The factory captures the activity current at registration; reattaching registers a new
    // factory under the same view type.
    val platformViewRegistry = bind.getPlatformViewRegistry();
        //viewType需与Flutter端AndroidView的viewType一致
        platformViewRegistry.registerViewFactory("flutter_gromore_ads_feed", NativeViewFactory("flutter_gromore_ads_feed",
            activity));
  }

  // banner广告
  fun registerBannerViewFactory() {
    // Built like the feed factory, holding the activity current at registration.
    val platformViewRegistry = bind.getPlatformViewRegistry();
    //viewType需与Flutter端AndroidView的viewType一致
    platformViewRegistry.registerViewFactory("flutter_gromore_ads_banner", NativeBannerViewFactory("flutter_gromore_ads_banner",
            activity));
  }
}
