/*
 * Hosts the Flutter UI and connects it to native AdMob ads through method channels. Dart calls
 * setUp with ad unit ids, which starts loadAllAds: every id is requested concurrently on an IO
 * coroutine scope, loaded ads are kept in nativeAds, and then the factory is told on the main
 * thread to show one of them. Each platform view gets its own channel from assignViewIdAndLoad,
 * and onAdAttached uses that channel to tell Dart its ad is ready. A separate channel answers
 * device id requests, and adsScope is cancelled when the engine is cleaned up.
 */
package com.bellanex.randompicker

import android.annotation.SuppressLint
import android.media.MediaDrm
import android.provider.Settings
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import app.nativeads.NativeAdListener
import app.nativeads.NativeAdViewFactory

class MainActivity : FlutterActivity(), NativeAdListener {
    private lateinit var mainChannel: MethodChannel
    private lateinit var nativeAdsFactory: NativeAdViewFactory
    /**
     * Ad unit ids last given by setUp; only this class can replace them.
     */
    var nativeIds: List<String> = emptyList()
        private set
    /**
     * Loaded ads keyed by ad unit id; a concurrent map because IO coroutines write it while the
     * main thread reads it.
     */
    private val nativeAds = ConcurrentHashMap<String, NativeAd>()
    /**
     * SupervisorJob keeps one failed child from cancelling its siblings; the work runs on IO
     * threads.
     */
    private val adsScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Per-view channels keyed by viewId; a plain HashMap, used only from main-thread code (the
     * handlers and onAdAttached's runOnUiThread block).
     */
    private val viewChannels = HashMap<String, MethodChannel>()

    @SuppressLint("HardwareIds")
    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // Registers the ads plugin only if it is not there already, so it is never added twice.
        if (!flutterEngine.plugins.has(GoogleMobileAdsPlugin::class.java)) {
            flutterEngine.plugins.add(GoogleMobileAdsPlugin())
        }
        super.configureFlutterEngine(flutterEngine)
        val channel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "wee_pet_care_tracker")
        channel.setMethodCallHandler { call, result ->
            if (call.method == "getUniqueDeviceId") {
                try {
                    // Prefers the DRM-based id and falls back to ANDROID_ID; any exception answers
                    // null instead of an error.
                    result.success(getDeviceUniqueId() ?: Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID))
                } catch (e: Exception) {
                    result.success(null)
                }
            }
        }

        mainChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "wee_native_admod_android_method")
        mainChannel.setMethodCallHandler { call, result ->
            when (call.method) {
                "disposed" -> {
                    // The viewId argument is required, and !! throws if it is missing.
                    val viewId = call.argument<String>("viewId")!!
                    this.viewChannels.remove(viewId)
                    this.nativeAdsFactory.unregisterView(viewId)
                    result.success(null)
                }

                "setUp" -> {
                    // Replaces the id list before loading, so loadAllAds uses the new ids.
                    this.nativeIds = call.argument<List<String>>("nativeIds")!!
                    this.loadAllAds()
                    result.success(null)
                }

                "reloadAds" -> {
                    // Reloads with the current nativeIds; a newly loaded ad replaces the earlier
                    // one stored under the same id.
                    this.loadAllAds()
                    result.success(null)
                }
                "assignViewIdAndLoad" -> {
                    val viewId = call.argument<String>("viewId")!!
                    val height = call.argument<Double>("height")!!
                    val type = call.argument<String>("type")!!
                    // Store the MethodChannel for later usage. This allows
                    // appropriate callbacks to be triggered on the right MethodChannel if
                    // multiple native ads calls are present on the page.
                    this.viewChannels[viewId] = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "dangquoctuan_$viewId")
                    // The channel is stored first, so an onAdAttached for this view can find it.
                    this.nativeAdsFactory.registerView(viewId, height, type)
                    result.success(null)
                }
            }
        }
        // Assigned after the handlers are installed; the handlers use it only when Dart calls
        // them.
        this.nativeAdsFactory = NativeAdViewFactory(this, this)
        // Flutter platform views of type native_admob_android are built by this factory.
        flutterEngine.platformViewsController.registry.registerViewFactory(
            "native_admob_android", this.nativeAdsFactory
        )

    }

    override fun cleanUpFlutterEngine(flutterEngine: FlutterEngine) {
        // Removes the factory registered under fullscreenNative from the ads plugin before the
        // engine is torn down.
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "fullscreenNative")
        // Stops the ad loads and retries, so they don't outlive the activity.
        adsScope.cancel()
        super.cleanUpFlutterEngine(flutterEngine)
    }

    /**
     * Channel calls must run on the main thread, hence runOnUiThread; a viewId with no stored
     * channel, because it was never assigned or was already disposed, is skipped by the safe call.
     */
    override fun onAdAttached(viewId: String) {
        Log.e("LoadAllAds", "SendEvent for flutter with viewId: $viewId ")
        this.runOnUiThread {
            val channel = this.viewChannels[viewId]
            channel?.invokeMethod("nativeAdLoaded", viewId)
        }
    }
    /**
     * Hands out a loaded ad without removing it, so repeated calls can return the same ad.
     */
    override fun getNativeAd(): NativeAd? {
        if (this.nativeAds.isEmpty()) return null
        // Which ad comes first follows the map's iteration order, not load order.
        return this.nativeAds.values.first()
    }

    @Suppress("DEPRECATION")
    private fun getDeviceUniqueId(): String? {
        // Fixed scheme UUID passed to MediaDrm; the id is read from that DRM instance.
        val wideVineUuid = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
        return try {
            val mediaDrm = MediaDrm(wideVineUuid)
            val id = try {
                // The finally block releases the MediaDrm even if reading the property throws.
                mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID)
            } finally {
                mediaDrm.release()
            }
            // Each byte becomes two uppercase hex digits joined by colons, e.g. bytes 0x0A and
            // 0xFF give "0A:FF".
            id.joinToString(":") {
                String.format("%02X", it)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun loadAllAds() {
        // The ids are read once here, so a later setUp can't change which id an ad is kept under.
        val ids = nativeIds
        adsScope.launch {
            ids
                .map { id ->
                    async {
                        // All ids are requested concurrently. awaitAll keeps results in ids
                        // order, so the index maps back to the id.
                        return@async loadNativeAd(id)
                    }
                }.awaitAll()
                .forEachIndexed { index, nativeAd ->
                    if (nativeAd != null) {
                        // Stored under the id at the same index; its paid events are forwarded to
                        // Dart on mainChannel with currency code, micros and precision.
                        nativeAds += ids[index] to nativeAd
                        nativeAd.setOnPaidEventListener { adValue ->
                            this@MainActivity.runOnUiThread {
                                mainChannel.invokeMethod(
                                    "onPaidEvent", mapOf(
                                        "currencyCode" to adValue.currencyCode,
                                        "amount" to adValue.valueMicros,
                                        "precision" to adValue.precisionType
                                    )
                                )
                            }
                        }
                    }
                }
            // A new main-thread coroutine is launched because this one runs on IO and the factory
            // updates views.
            if (nativeAds.isNotEmpty()) {
                adsScope.launch(Dispatchers.Main) {
                    nativeAdsFactory.updateAllAds(getNativeAd())
                }
            } else {
                // When no ad loaded, it retries every 10000 ms until the activity goes.
                delay(10000)
                // Each retry reads nativeIds again, so ids from a later setUp are used.
                loadAllAds()
            }
        }
    }

    /**
     * Turns the callback-based AdLoader into a suspending call: forNativeAd resumes with the ad
     * and onAdFailedToLoad resumes with null, so a failed load never throws into loadAllAds.
     */
    suspend fun loadNativeAd(adUnitId: String): NativeAd? {
        return suspendCancellableCoroutine { continuation ->
            val adLoader = AdLoader.Builder(context, adUnitId).forNativeAd { nativeAd ->
                continuation.resume(nativeAd)
            }.withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(adError: LoadAdError) {
                    continuation.resume(null)
                }
            }).withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build()
            ).build()
            adLoader.loadAd(AdRequest.Builder().build())
            continuation.invokeOnCancellation {
                adLoader.isLoading
            }
        }
    }
}
