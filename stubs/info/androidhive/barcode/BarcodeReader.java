// Stand-in for the androidhive camera scanner fragment (a device; not served by any registry
// here). It shows a plain panel where the camera preview would be; a code read by the device is
// handed in through scan(), and reaches the activity's BarcodeReaderListener while scanning is on.
package info.androidhive.barcode;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import com.google.android.gms.vision.barcode.Barcode;
import java.util.List;

public class BarcodeReader extends Fragment {
    public interface BarcodeReaderListener {
        void onScanned(Barcode barcode);
        void onScannedMultiple(List<Barcode> barcodes);
        void onBitmapScanned(SparseArray<Barcode> sparseArray);
        void onScanError(String errorMessage);
    }

    private BarcodeReaderListener listener;
    private boolean scanning = true;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BarcodeReaderListener) listener = (BarcodeReaderListener) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View preview = new View(inflater.getContext());
        preview.setBackgroundColor(Color.DKGRAY);
        return preview;
    }

    public void pauseScanning() { scanning = false; }

    public void resumeScanning() { scanning = true; }

    /** A code the camera read: reported only while scanning. */
    public void scan(String value) {
        if (!scanning || listener == null) return;
        Barcode barcode = new Barcode();
        barcode.displayValue = value;
        listener.onScanned(barcode);
    }
}
