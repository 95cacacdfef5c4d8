// Stand-in for the Google Mobile Ads SDK: no ad server is reached; see README.
package com.google.android.gms.ads

class AdRequest {
    class Builder {
        fun build() = AdRequest()
    }
}
