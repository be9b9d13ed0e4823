/*
 * Tests of the log screen and the file explorer: showing the session log, saving it under a
 * proposed or typed name, opening and sharing a saved log, and the explorer's sorting, filtering
 * and navigation. log() and texto() are static so other tests can reuse them; ConexionTest calls
 * texto.
 */
package ar.com.melnodor.netioconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LogTest extends PruebaBase {

    /**
     * Starts from principal() as the other tests do, then returns a fully set up LogActivity.
     */
    static LogActivity log() {
        principal();
        return Robolectric.buildActivity(LogActivity.class).setup().get();
    }

    /**
     * Reads a view's text by id; the view must be a TextView.
     */
    static String texto(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void muestraElLogDeLaSesion() {
        ConfigApp.LOG_ACTUAL = "STQ:0,0\r\nOK";
        LogActivity log = log();
        // "ACTUAL" marks the session log as opposed to a saved file.
        assertEquals("ACTUAL", texto(log, R.id.log_archivo));
        assertEquals("STQ:0,0\r\nOK", texto(log, R.id.log_text));
    }

    @Test
    public void grabaElLogConElNombrePropuestoOUnoEscrito() throws Exception {
        ConfigApp.LOG_ACTUAL = "linea 1\nlinea 2";
        LogActivity log = log();
        // Saved at 15 h on this phone's clock, where a 12-hour clock would read 03.
        TimeZone zona = TimeZone.getDefault();
        // Offset = (15 - UTC hour + 24) % 24 hours; e.g. at 20 UTC it is 19 h, and 20 + 19 = 39
        // reads as 15. The + 24 keeps Java's % from going negative.
        int horaUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        TimeZone.setDefault(new SimpleTimeZone((15 - horaUtc + 24) % 24 * 3600000, "15 h"));
        try {
            log.grabar_log(null);
        } finally {
            // Restored in finally so a throwing save cannot leave other tests on the fake zone.
            TimeZone.setDefault(zona);
        }
        String propuesto = ProgramacionTest.enDialogo(EditText.class).getText().toString();
        // "Log", eight digits, then six digits starting with the hour, 15 or 16 if the hour turned
        // between reading UTC and saving.
        assertTrue(propuesto, propuesto.matches("Log\\d{8}1[56]\\d{4}"));
        boton(DialogInterface.BUTTON_POSITIVE);
        // Saved under NETIO/LOG with .txt, byte for byte as the session text.
        assertEquals("linea 1\nlinea 2", new String(Files.readAllBytes(archivo("NETIO/LOG/" + propuesto + ".txt").toPath())));
        assertEquals("(" + propuesto + ".txt)", texto(log, R.id.log_archivo));

        // The second save uses a typed name instead of the proposed one.
        log.grabar_log(null);
        EditText nombre = ProgramacionTest.enDialogo(EditText.class);
        nombre.setText("Prueba");
        nombre.getText().append("9");
        boton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(archivo("NETIO/LOG/Prueba.txt").exists());
    }

    @Test
    public void abreUnLogGuardadoYLoComparte() throws Exception {
        File guardado = escribir("NETIO/LOG/viejo.txt", "dato viejo\r\n");
        LogActivity log = log();
        log.share_log(null);
        // Sharing before any file is open only shows a toast.
        assertEquals("Debe Abrir archivo de log", toast());

        log.abrir_log(null);
        Intent pedido = shadowOf(log).getNextStartedActivity();
        // The explorer request carries the allowed extensions and the start folder under the ""
        // extra.
        assertEquals(Arrays.asList(".txt"), pedido.getStringArrayListExtra("EXTENSIONS"));
        assertEquals("NETIO/LOG", pedido.getStringExtra(""));
        shadowOf(log).receiveResult(pedido, Activity.RESULT_CANCELED, null);
        // A cancelled pick keeps the session log shown.
        assertEquals("NO SEL. ARCNIVO", toast());
        assertEquals("ACTUAL", texto(log, R.id.log_archivo));

        shadowOf(log).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("FILE_SELECTED", guardado.getPath()));
        // The shown text lacks the file's trailing CR LF.
        assertEquals("dato viejo", texto(log, R.id.log_text));
        assertEquals("(viejo.txt)", texto(log, R.id.log_archivo));

        log.share_log(null);
        Intent selector = shadowOf(log).getNextStartedActivity();
        // Sharing wraps an ACTION_SEND carrying the file's URI inside a chooser.
        assertEquals(Intent.ACTION_CHOOSER, selector.getAction());
        Intent envio = selector.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, envio.getAction());
        assertEquals(Uri.fromFile(guardado), envio.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    /**
     * Names in adapter order, the order the explorer shows.
     */
    static List<String> nombres(ListView lista) {
        List<String> nombres = new ArrayList<>();
        for (int i = 0; i < lista.getAdapter().getCount(); i++) {
            nombres.add(((FileArrayAdapter) lista.getAdapter()).getItem(i).getName());
        }
        return nombres;
    }

    @Test
    public void elExploradorOrdenaFiltraYNavega() throws Exception {
        LogActivity log = log();
        // Mixes folders named in both cases, a hidden folder, a hidden file and a .doc, so
        // filtering and sorting can be seen.
        for (String f : new String[]{"NETIO/LOG/B/x.txt", "NETIO/LOG/a/y.txt", "NETIO/LOG/.oculta/z.txt", "NETIO/LOG/z.txt",
                "NETIO/LOG/C.txt", "NETIO/LOG/d.doc", "NETIO/LOG/.h.txt"}) {
            escribir(f, "x");
        }
        log.abrir_log(null);
        Intent pedido = shadowOf(log).peekNextStartedActivity();
        FileExplorerActivity explorador = abrir(log, FileExplorerActivity.class);
        ListView lista = explorador.findViewById(R.id.listaFile);
        // ".." first, hidden and non-.txt entries left out, the rest by name ignoring case.
        assertEquals(Arrays.asList("..", "a", "B", "C.txt", "z.txt"), nombres(lista));
        // Creates the row views so their icons can be checked.
        shadowOf(lista).populateItems();
        int[] iconos = {R.mipmap.filechooser_back, R.mipmap.filechooser_folder, R.mipmap.filechooser_folder, R.mipmap.filechooser_txt};
        for (int i = 0; i < iconos.length; i++) {
            ImageView icono = lista.getChildAt(i).findViewById(android.R.id.icon);
            assertEquals(iconos[i], shadowOf(icono.getDrawable()).getCreatedFromResId());
        }

        // Row 2 is folder "B"; opening it lists its parent link and x.txt.
        lista.performItemClick(null, 2, 2);
        assertEquals(Arrays.asList("..", "x.txt"), nombres(lista));
        // Row 0, "..", goes back up, so "a" is row 1 again.
        lista.performItemClick(null, 0, 0);
        assertEquals("a", nombres(lista).get(1));
        // Row 4 is z.txt; choosing a file finishes with RESULT_OK and its absolute path.
        lista.performItemClick(null, 4, 4);
        assertTrue(explorador.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(explorador).getResultCode());
        assertEquals(archivo("NETIO/LOG/z.txt").getAbsolutePath(), shadowOf(explorador).getResultIntent().getStringExtra("FILE_SELECTED"));

        // At the storage root there is no way up.
        pedido.removeExtra("");
        // Without the "" extra the explorer opens at the storage root.
        explorador = Robolectric.buildActivity(FileExplorerActivity.class, pedido).setup().get();
        assertFalse(nombres(explorador.findViewById(R.id.listaFile)).contains(".."));
    }
}
