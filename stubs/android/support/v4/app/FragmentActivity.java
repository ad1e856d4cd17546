// Stand-in for the support library's android.support.v4.app.FragmentActivity. zxing-android-embedded
// 3.6.0's IntentIntegrator (DevicesActivity's QR scan) was built against support-v4, which the pom
// leaves out (the app uses AndroidX). On a device the class is only looked up if a support Fragment
// starts the scan, which this app never does; the JVM verifier (Robolectric) needs it to load
// IntentIntegrator at all. Never instantiated here.
package android.support.v4.app;

public class FragmentActivity extends android.app.Activity {
}
