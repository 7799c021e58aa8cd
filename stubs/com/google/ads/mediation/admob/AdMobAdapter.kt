/*
 * Stand-in for the ad SDK's AdMob adapter class, which only names whose network extras a request carries.
 */
package com.google.ads.mediation.admob

/**
 * An empty class here, unlike the SDK's adapter.
 */
class AdMobAdapter
