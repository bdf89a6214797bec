package com.solvalio.android;

/** The SDK's public entry point: every call the app makes is a static inherited from eMMaBaseSDK. */
public class eMMa extends eMMaBaseSDK {}
