package com.google.ads;

/**
 * Stand-in for the AdMob SDK (an ad service): a request for an ad.
 */
public class AdRequest {
}
