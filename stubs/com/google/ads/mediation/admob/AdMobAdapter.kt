// Stand-in for the Google Mobile Ads SDK's AdMobAdapter class, the key of the network extras
// bundle that carries the consent flags of a request.
package com.google.ads.mediation.admob

class AdMobAdapter
