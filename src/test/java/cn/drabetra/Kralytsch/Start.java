package cn.drabetra.Kralytsch;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.function.BooleanSupplier;

/**
 * The start: runs MainActivity in Robolectric, the app's host here, as a phone would, with the
 * Bluetooth adapter on and the ball machine (Robolectric's Bluetooth shadows) at the app's default
 * address. Prints the status text and the controls that show, and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Start {
    /**
     * This is the app's default machine address; launch() builds its socket for this address.
     */
    static final String MACHINE = "98:D3:31:FC:17:20";

    /** Turns the adapter on and names the machine at the default address. */
    static void machineNamed(String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter.getRemoteDevice(MACHINE)).setName(name);
    }

    /**
     * The socket that the app opens next to the device at this address. The shadow shares one socket
     * among all devices and calls, so a new one is made here, as a new link to a device would be.
     */
    static BluetoothSocket socket(String address) throws Exception {
        // Clearing the field makes the create below build a new socket. Its UUID is the one
        // BluetoothSPP connects with, and the app's next create returns this same socket.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice.class, "bluetoothSocket", null);
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    /** Idles the main looper, where the Bluetooth threads post, until done (5 s at most). */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // 500 rounds of 10 ms give the 5 s. On timeout it returns quietly, so callers assert
        // afterwards.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Sleeping first gives the Bluetooth thread time to post before the looper runs.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void start() throws Exception {
        machineNamed("KralytschW05");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView status = activity.findViewById(R.id.textStatus);
        idleUntil(() -> status.length() > 0);
        View window = activity.getWindow().getDecorView();
        System.out.println("status: " + status.getText());
        System.out.println("visible: " + visible(window));
        // NATIVE graphics draw real pixels, at the 360 by 640 dp screen set in @Config.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws.
        try (OutputStream png = new FileOutputStream("target/start.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
    }

    private static String visible(View view) {
        if (view instanceof ViewGroup) {
            StringBuilder names = new StringBuilder();
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                names.append(visible(((ViewGroup) view).getChildAt(i)));
            }
            return names.toString();
        }
        // Ids from the app's own resources have 0x7f as their top byte, so the platform's ids and
        // NO_ID are left out.
        boolean named = view.getId() > 0 && view.getId() >>> 24 == 0x7f;
        // isShown is true only when the view and all its ancestors are visible.
        return named && view.isShown() ? view.getResources().getResourceEntryName(view.getId()) + " " : "";
    }
}
