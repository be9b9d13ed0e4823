/*
 * Base for the Robolectric tests. Before each test it resets ConfigApp's static fields to fixed
 * starting values and prepares the phone through Arranque.telefono, keeping the paired device in
 * dispositivo. After each test it cuts the link so the device thread ends. The helpers poll
 * conditions while running the main looper, write files under external storage, start screens from
 * the intents they requested, connect through the Bluetooth screen, and read the latest dialog,
 * toast and colors.
 */
package ar.com.melnodor.netioconnect;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The phone as the start prepares it, with the app's shared state as at a fresh install. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {

    /**
     * The paired device for the current test; tests read what it received and set its stored pairs
     * and key.
     */
    DispositivoSimulado dispositivo;

    @Before
    public void prepararTelefono() throws IOException {
        // Cleared so no connection is carried over; conectar and the screens test it to know
        // whether a link exists.
        ConfigApp.threadConnected = null;
        ConfigApp.BT_ICON_ACTIVO = null;
        ConfigApp.KEYBUSMODE = false;
        ConfigApp.recuperaPROG = false;
        ConfigApp.panelActivity = null;
        ConfigApp.programacionACT = null;
        ConfigApp.LOG_ACTUAL = "";
        ConfigApp.EXTSTORAGE = "";
        ConfigApp.ORIENTATION_VALUE = "Portrait";
        ConfigApp.CLAVE_DENC = "DEMO";
        ConfigApp.FULLNAMEPROG = null;
        ConfigApp.BASENAMEPROG = null;
        ConfigApp.WEBPAGE = "http://127.0.0.1:9/";
        // Mounts storage, grants the storage permissions, enables Bluetooth, and pairs and starts
        // the device thread.
        dispositivo = Arranque.telefono();
    }

    @After
    public void cortar() {
        // Sets the device's drop flag, so its loop ends and it closes the stream the app reads.
        dispositivo.cortar();
    }

    static void esperar(BooleanSupplier condicion) {
        // Gives the condition 10 seconds. Each round runs the main looper so posted results are
        // handled, then sleeps 10 ms so background threads can progress. The final idle runs
        // whatever the last round posted.
        long fin = System.currentTimeMillis() + 10000;
        while (!condicion.getAsBoolean()) {
            assertTrue("tiempo agotado", System.currentTimeMillis() < fin);
            shadowOf(Looper.getMainLooper()).idle();
            SystemClock.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static File archivo(String ruta) {
        // Relative to Robolectric's external storage directory.
        return new File(Environment.getExternalStorageDirectory(), ruta);
    }

    static File escribir(String ruta, String texto) throws IOException {
        File f = archivo(ruta);
        // Creates NETIO or any other parent folder if absent.
        f.getParentFile().mkdirs();
        try (FileWriter w = new FileWriter(f)) {
            w.write(texto);
        }
        return f;
    }

    /** The main screen, started by the launcher; it also makes NETIO. */
    static MainActivity principal() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Connects to the stand-in from the main screen, as a user does. */
    MainActivity conectar() {
        MainActivity main = principal();
        // Asks for the Bluetooth screen, which elegirDispositivo then starts.
        main.bluetooth();
        Bluetooth bt = elegirDispositivo(main);
        // Connected means the app's connection thread exists, the socket is up, and the Bluetooth
        // screen has closed itself.
        esperar(() -> ConfigApp.threadConnected != null && dispositivo.conectado() && bt.isFinishing());
        return main;
    }

    /** Opens the connect screen that the main one asked for and taps the paired device. */
    static Bluetooth elegirDispositivo(MainActivity main) {
        Bluetooth bt = abrir(main, Bluetooth.class);
        ListView lista = bt.findViewById(R.id.bt_lista);
        shadowOf(lista).populateItems();
        // Index 0 is the only bonded device.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        return bt;
    }

    /** Starts the screen that the given one asked for. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> T abrir(Activity desde, Class<T> clase) {
        // Takes the intent off Robolectric's queue, so each call consumes one requested start.
        Intent intent = shadowOf(desde).getNextStartedActivity();
        return (T) Robolectric.buildActivity(clase, intent).setup().get();
    }

    static void tocar(View v, float desdeX, float hastaX) {
        // A press at desdeX and a release at hastaX at the same height, with no move events
        // between them.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, desdeX, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, hastaX, 10, 0));
    }

    static Dialog dialogo() {
        // May be a dialog already dismissed, so callers check isShowing.
        return ShadowDialog.getLatestDialog();
    }

    static void boton(int cual) {
        ((AlertDialog) dialogo()).getButton(cual).performClick();
        // Runs the work the click posted before the caller checks the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static int icono(MenuItem item) {
        return shadowOf(item.getIcon()).getCreatedFromResId();
    }

    static int color(View v) {
        // Throws ClassCastException if the background is not a ColorDrawable.
        return ((ColorDrawable) v.getBackground()).getColor();
    }

    static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }
}
