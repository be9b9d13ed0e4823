/*
 * Exercises the programming screen under Robolectric. It covers opening a file of rows, editing
 * and deleting rows in dialogs, saving a copy, sending the values to the device, reading them
 * back, and joining a reply that arrives in pieces. The helpers build the XML from registro
 * strings and write it to external storage. They set ConfigApp.FULLNAMEPROG so the screen loads
 * that file at setup, then reach rows and dialog widgets by walking the view tree. Tests that talk
 * to the device must call conectar() first; programar() then drives the key dialog and waits for
 * the device to receive every line.
 */
package ar.com.melnodor.netioconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProgramacionTest extends PruebaBase {

    /**
     * Values are joined raw with no escaping, so callers must pass XML that is already escaped,
     * such as "&amp;". The tooltip is always empty and each row ends with a newline.
     */
    static String registro(String nombre, String descripcion, String tipo, String size, String regex, String valor) {
        return "<registro><nombre>" + nombre + "</nombre><descripcion>" + descripcion + "</descripcion><tooltip></tooltip><tipo>"
                + tipo + "</tipo><size>" + size + "</size><regex>" + regex + "</regex><valor>" + valor + "</valor></registro>\n";
    }

    /**
     * Three rows, one per type. A is a boolean with description "Zona 1". B is text limited to 8
     * characters with no description. C is numeric with size 4, and its value "12" fails the
     * four-digit regex, so C starts in error and is drawn red.
     */
    static final String FILAS = registro("A", "Zona 1", "boolean", "", "", "true") + registro("B", "", "text", "8", "", "hola")
            + registro("C", "Numero", "numeric", "4", "^[0-9]{4}$", "12");

    /** The programming screen with a file of the given rows, opened as the last file. */
    static programacion pantalla(String filas, String claveenc) throws Exception {
        // The main screen starts first, as a launcher would, and only then is the programming
        // screen built, which reads ConfigApp.FULLNAMEPROG during setup.
        principal();
        ConfigApp.FULLNAMEPROG = archivoProg(filas, claveenc);
        return Robolectric.buildActivity(programacion.class).setup().get();
    }

    static String archivoProg(String filas, String claveenc) throws Exception {
        // The path is always NETIO/prueba.ntc, so each call overwrites the previous file. The key
        // is fixed at 1234, the value grabaLaListaYLaReabre later reads back.
        return escribir("NETIO/prueba.ntc", "<programacion><clave>1234</clave>\n" + filas
                + "<claveenc>" + claveenc + "</claveenc></programacion>").getPath();
    }

    static ListView lista(programacion prog) {
        ListView lv = prog.findViewById(R.id.listView);
        // Without populateItems the ListView has no laid-out children, and getChildAt would return
        // null.
        shadowOf(lv).populateItems();
        return lv;
    }

    static programacionRow fila(programacion prog, int i) {
        // Repopulates first, so the row comes from the adapter's current data.
        return (programacionRow) lista(prog).getAdapter().getItem(i);
    }

    static String texto(ListView lv, int i, int id) {
        // i is a child index, so this only works for rows that are currently laid out.
        return ((TextView) lv.getChildAt(i).findViewById(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    static <T extends View> T buscar(View v, Class<T> clase) {
        // Depth-first search in child order, testing the view itself before its children; it
        // returns the first match or null.
        if (clase.isInstance(v)) return (T) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T t = buscar(((ViewGroup) v).getChildAt(i), clase);
                if (t != null) return t;
            }
        }
        return null;
    }

    static <T extends View> T enDialogo(Class<T> clase) {
        // Searches only the most recent dialog, so the dialog must already have been created by
        // the preceding click.
        return buscar(dialogo().getWindow().getDecorView(), clase);
    }

    static String cifrar(String texto, String clave) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        // The AES key is the SHA-256 digest of clave, 32 bytes. With PKCS5 padding, "5678" (4
        // bytes) becomes one 16-byte block, which prints as 32 lowercase hex characters.
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(MessageDigest.getInstance("SHA-256").digest(clave.getBytes(StandardCharsets.UTF_8)), "AES"));
        StringBuilder hex = new StringBuilder();
        for (byte b : c.doFinal(texto.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
        return hex.toString();
    }

    /** Programar with the key typed, or with the file's encrypted key; returns what the device got. */
    ArrayList<String> programar(programacion prog, String clave) {
        // Cleared so the returned list holds only the lines of this run.
        dispositivo.recibidas.clear();
        prog.programar_prg(null);
        // With null the dialog's checkbox is ticked, so the key is taken from the file's claveenc;
        // otherwise the typed key is used.
        if (clave == null) {
            enDialogo(CheckBox.class).performClick();
        } else {
            enDialogo(EditText.class).setText(clave);
        }
        boton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(dialogo() instanceof ProgressDialog);
        // The progress dialog's maximum is the number of lines the test expects the device to
        // receive. Waiting for both the close and the count keeps the device thread from still
        // appending when the copy is taken.
        esperar(() -> !dialogo().isShowing() && dispositivo.recibidas.size() == ((ProgressDialog) dialogo()).getMax());
        // Copied because the device thread can still write to recibidas.
        return new ArrayList<>(dispositivo.recibidas);
    }

    @Test
    public void abreUnArchivoYListaSusFilas() throws Exception {
        programacion prog = Robolectric.buildActivity(programacion.class).setup().get();
        // With no file loaded, the button asks for the file picker, whose intent is inspected
        // below.
        prog.abrir_prg(null);
        Intent pedido = shadowOf(prog).getNextStartedActivity();
        assertEquals(Arrays.asList(".xml", ".txt", ".ntc"), pedido.getStringArrayListExtra("EXTENSIONS"));
        // The extra under the empty key carries the folder the picker opens in.
        assertEquals("NETIO", pedido.getStringExtra(""));
        String ruta = archivoProg(FILAS, "");
        // Simulates the picker returning the chosen path.
        shadowOf(prog).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("FILE_SELECTED", ruta));

        ListView lv = lista(prog);
        assertEquals(3, lv.getAdapter().getCount());
        assertEquals("Zona 1", texto(lv, 0, R.id.variable));
        // Row A is a boolean set to true, so it shows the lista_ok image.
        assertEquals(R.drawable.lista_ok, shadowOf(((ImageView) lv.getChildAt(0).findViewById(R.id.imagen)).getDrawable()).getCreatedFromResId());
        assertEquals("B", texto(lv, 1, R.id.variable));
        assertEquals("hola", texto(lv, 1, R.id.valor));
        // Row C's value "12" does not match ^[0-9]{4}$, so its row is red.
        assertEquals(Color.RED, color(lv.getChildAt(2)));
        assertEquals("(prueba.ntc)", ((TextView) prog.findViewById(R.id.prg_archivo)).getText().toString());
        assertEquals(ruta, ConfigApp.FULLNAMEPROG);

        // The last file is reopened on the next visit.
        assertEquals(3, lista(Robolectric.buildActivity(programacion.class).setup().get()).getAdapter().getCount());

        // The root element is not programacion, so the file is rejected.
        File malo = escribir("NETIO/malo.ntc", "<otra><registro></registro></otra>");
        shadowOf(prog).receiveResult(pedido, Activity.RESULT_OK, new Intent().putExtra("FILE_SELECTED", malo.getPath()));
        assertEquals("ERROR: FORMATO DE ARCHIVO INCORRECTO", toast());
        // A rejected file empties the list and forgets the last file, so nothing reopens on the
        // next visit.
        assertEquals(0, lista(prog).getAdapter().getCount());
        assertNull(ConfigApp.FULLNAMEPROG);
    }

    @Test
    public void editaYBorraFilas() throws Exception {
        programacion prog = pantalla(FILAS, "");
        ListView lv = lista(prog);
        lv.performItemClick(lv.getChildAt(0), 0, 0);
        // The boolean row's dialog holds a checkbox; unticking it and pressing OK stores "false".
        enDialogo(CheckBox.class).setChecked(false);
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("false", fila(prog, 0).getValor());

        lv.performItemClick(lv.getChildAt(1), 1, 1);
        EditText campo = enDialogo(EditText.class);
        campo.setText("123456789");
        // B has size 8, so the field cuts "123456789" to 8 characters.
        assertEquals("12345678", campo.getText().toString());
        // Dismissed without OK, so B keeps "hola".
        dialogo().dismiss();

        lv.performItemClick(lv.getChildAt(2), 2, 2);
        campo = enDialogo(EditText.class);
        campo.getText().append("a");
        // The numeric field rejects the letter, leaving "12".
        assertEquals("12", campo.getText().toString());
        campo.getText().append("345");
        // "12" plus "345" would make 5 characters, over size 4, so the whole append is refused.
        // Appending "34" next gives "1234", which matches the regex and clears the error.
        assertEquals("12", campo.getText().toString());
        campo.getText().append("34");
        boton(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1234", fila(prog, 2).getValor());
        assertEquals(0, fila(prog, 2).getError());

        lv.performItemClick(lv.getChildAt(2), 2, 2);
        enDialogo(EditText.class).setText("99");
        boton(DialogInterface.BUTTON_POSITIVE);
        // "99" has only two digits, so the row is saved with error 1 and turns red again.
        assertEquals(1, fila(prog, 2).getError());
        assertEquals(Color.RED, color(lista(prog).getChildAt(2)));

        lv.performItemClick(lv.getChildAt(1), 1, 1);
        // The neutral button deletes the row; C then moves from index 2 to index 1.
        boton(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(2, lista(prog).getAdapter().getCount());
        assertEquals("C", fila(prog, 1).getNombre());
    }

    @Test
    public void grabaLaListaYLaReabre() throws Exception {
        // Row D carries escaped <, > and & in its description and value, and the file has claveenc
        // "abcd".
        programacion prog = pantalla(FILAS + registro("D", "a &lt;b&gt; &amp; c", "text", "", "", "x&amp;y"), "abcd");
        prog.cambiarValor(0, "false");
        prog.borrarRow(1);
        prog.grabar_prg(null);
        // The name dialog starts with the current file's name without its extension.
        EditText nombre = enDialogo(EditText.class);
        assertEquals("prueba", nombre.getText().toString());
        nombre.setText("copia");
        boton(DialogInterface.BUTTON_POSITIVE);

        File copia = archivo("NETIO/copia.ntc");
        assertEquals(copia.getPath(), ConfigApp.FULLNAMEPROG);
        assertEquals("(copia.ntc)", ((TextView) prog.findViewById(R.id.prg_archivo)).getText().toString());
        ProgXMLManager lector = new ProgXMLManager();
        // Reads the saved copy back with the same parser, so this checks that the save
        // round-trips.
        ArrayList<programacionRow> filas = lector.parsear(new FileInputStream(copia));
        // A and C remain after B's deletion, plus D.
        assertEquals(3, filas.size());
        assertEquals("false", filas.get(0).getValor());
        // The entities come back decoded, so <, > and & survive a save and reload.
        assertEquals("a <b> & c", filas.get(2).getDescripcion());
        assertEquals("x&y", filas.get(2).getValor());
        assertEquals("^[0-9]{4}$", filas.get(1).getRegex());
        assertEquals("1234", lector.getCLAVE());
        // The key and the encrypted key are carried from the opened file into the copy.
        assertEquals("abcd", lector.getCLAVEENC());
    }

    @Test
    public void programaConLaClaveEscritaOLaDelArchivo() throws Exception {
        // CLAVE_DENC is the key the screen uses to decrypt claveenc; here it matches the key used
        // to encrypt "5678".
        ConfigApp.CLAVE_DENC = "secreta";
        programacion prog = pantalla(FILAS, cifrar("5678", "secreta"));
        conectar();

        prog.programar_prg(null);
        // Row C still fails its regex, so programming is refused.
        assertEquals("CORREGIR ERRORES", toast());
        prog.cambiarValor(2, "4321");

        // The typed key goes between the # signs, the boolean true is sent as 1, and pairs follow
        // in row order as name:value;.
        assertEquals(Collections.singletonList("AVATEC#9999#A:1;B:hola;C:4321;"), programar(prog, "9999"));
        // With the checkbox, the key decrypted from the file, "5678", is sent.
        assertEquals(Collections.singletonList("AVATEC#5678#A:1;B:hola;C:4321;"), programar(prog, null));
        ConfigApp.CLAVE_DENC = "otra";
        // With the wrong decryption key, the key field is sent empty.
        assertEquals(Collections.singletonList("AVATEC##A:1;B:hola;C:4321;"), programar(prog, null));
    }

    @Test
    public void partePorElBordeDe145Caracteres() throws Exception {
        // 138 characters make the pair "A:"+valor+";" 141 long; adding "B:1;" (4) gives exactly
        // 145, which still fits in one line.
        String valor = String.join("", Collections.nCopies(138, "v"));
        programacion prog = pantalla(registro("A", "", "text", "", "", valor) + registro("B", "", "boolean", "", "", "true"), "");
        conectar();
        assertEquals(Collections.singletonList("AVATEC#k#A:" + valor + ";B:1;"), programar(prog, "k"));

        prog = pantalla(registro("A", "", "text", "", "", valor + "v") + registro("B", "", "boolean", "", "", "false"), "");
        // One more character makes 142 + 4 = 146, over 145, so B goes in a second line with its
        // own prefix and key.
        assertEquals(Arrays.asList("AVATEC#k#A:" + valor + "v;", "AVATEC#k#B:0;"), programar(prog, "k"));

        // A first pair over 145 characters goes out alone, after the key.
        prog = pantalla(registro("A", "", "text", "", "", valor + "vvvvvvvv") + registro("B", "", "boolean", "", "", "false"), "");
        // Here A's pair alone is 149 characters.
        assertEquals(Arrays.asList("AVATEC#k#A:" + valor + "vvvvvvvv;", "AVATEC#k#B:0;"), programar(prog, "k"));
    }

    @Test
    public void recuperaLosValoresDelDispositivo() throws Exception {
        programacion prog = pantalla(FILAS, "");
        conectar();
        ListView lv = lista(prog);
        // The device's stored pairs are what the request returns.
        dispositivo.programacion.put("A", "0");
        dispositivo.programacion.put("B", "chau");
        dispositivo.programacion.put("C", "12");
        prog.retrive_prg(null);
        boton(DialogInterface.BUTTON_POSITIVE);
        // The list shows the new values without anything else redrawing it.
        esperar(() -> {
            // Laying out the list on each poll rebinds the visible rows from the adapter, so the
            // changed text shows once the data changes.
            lv.layout(lv.getLeft(), lv.getTop(), lv.getRight(), lv.getBottom());
            return !dialogo().isShowing() && texto(lv, 1, R.id.valor).equals("chau");
        });
        // The request is the prefix, the file's key 1234 and no pairs, which the device answers
        // with all its stored pairs.
        assertEquals("AVATEC#1234#", dispositivo.recibidas.get(0));
        assertEquals(Color.DKGRAY, color(lv.getChildAt(1)));
        // The device's "0" is stored back as "false" on the boolean row.
        assertEquals("false", fila(prog, 0).getValor());
        // The returned "12" still fails C's regex, so the row stays red.
        assertEquals(Color.RED, color(lv.getChildAt(2)));
        assertTrue(ConfigApp.LOG_ACTUAL.contains("AVATEC#A:0;B:chau;C:12;"));

        // A device that does not answer, here to another key, leaves a dialog that Back closes.
        dispositivo.clave = "otra";
        prog.retrive_prg(null);
        boton(DialogInterface.BUTTON_POSITIVE);
        // Back must close the waiting dialog, since no reply will ever close it.
        dialogo().onBackPressed();
        assertFalse(dialogo().isShowing());
    }

    @Test
    public void laRespuestaPuedeLlegarPartida() throws Exception {
        programacion prog = pantalla(FILAS, "");
        // A piece without a line end returns null and is held; the leading "xx" is dropped.
        assertNull(prog.setData("xxAVATEC#A:1;"));
        // The second piece completes the line, and the combined command and data are returned.
        assertEquals("\r\n<CMD:AVATEC>\r\n<DATA:A:1;B:2;>\r\n", prog.setData("B:2;\r\n"));
        assertEquals("A:1;B:2;", prog.comandoDATA);
    }

    @Test
    public void sinConexionDiceQueEstaDesconectado() throws Exception {
        programacion prog = pantalla(FILAS, "");
        // No conectar() call here, so every device action reports it is disconnected.
        prog.programar_prg(null);
        assertEquals("Dispositivo desconectado", toast());
        prog.retrive_prg(null);
        assertEquals("Dispositivo desconectado", toast());
        // Exactly two toasts appear, one per button.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
