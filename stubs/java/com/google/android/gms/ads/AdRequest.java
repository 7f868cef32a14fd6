// Stand-in for Google's ads SDK, which no registry here serves: only what the project calls.
package com.google.android.gms.ads;

public class AdRequest {
}
