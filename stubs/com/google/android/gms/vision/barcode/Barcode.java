// Stand-in for Google Play services' Barcode (a camera result; not served by any registry here).
package com.google.android.gms.vision.barcode;

public class Barcode {
    public String displayValue;
}
