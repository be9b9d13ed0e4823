/*
 * Tests of the settings screen: an orientation choice applied to every screen, the key saved when
 * settings stop together with the DEMO label, template regeneration only after confirmation, and
 * the information screen's text.
 */
package ar.com.melnodor.netioconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class ConfiguracionTest extends PruebaBase {

    @Test
    public void laOrientacionElegidaValeParaCadaPantalla() {
        Configuracion conf = Robolectric.buildActivity(Configuracion.class).setup().get();
        ((Spinner) conf.findViewById(R.id.orientacion)).setSelection(1);
        esperar(() -> true);
        assertEquals("Landscape", ConfigApp.ORIENTATION_VALUE);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, conf.getRequestedOrientation());
        // A screen opened afterwards picks up the choice from the shared setting.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
                Robolectric.buildActivity(PanelActivity.class).setup().get().getRequestedOrientation());
    }

    @Test
    public void laClaveSeGuardaAlSalirYDemoMuestraLaEtiqueta() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // "1234" first, then "DEMO", so the label is seen both hidden and shown.
        for (String clave : new String[]{"1234", "DEMO"}) {
            // In Android's order: the screen that is left stops only after the main one resumes.
            main.pause();
            ActivityController<Configuracion> conf = Robolectric.buildActivity(Configuracion.class).setup();
            main.stop();
            ((EditText) conf.get().findViewById(R.id.conf_password)).setText(clave);
            conf.pause();
            main.restart().start().resume();
            // Checked before the settings screen stops, so the label must already match the typed
            // key when main resumes.
            assertEquals(clave.equals("DEMO") ? View.VISIBLE : View.INVISIBLE,
                    main.get().findViewById(R.id.main_demo).getVisibility());
            conf.stop();
            assertEquals(clave, ConfigApp.CLAVE_DENC);
            assertEquals(clave.equals("DEMO"), ConfigApp.DEMO);
        }
    }

    @Test
    public void regeneraLasPlantillasSoloSiSeConfirma() {
        principal();
        String plantilla = "NETIO/" + MainActivityTest.PLANTILLAS[3];
        // One template is removed so that regeneration can be seen.
        archivo(plantilla).delete();
        Configuracion conf = Robolectric.buildActivity(Configuracion.class).setup().get();
        conf.generarPlantillas(null);
        boton(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling the dialog leaves the file missing.
        assertFalse(archivo(plantilla).exists());
        conf.generarPlantillas(null);
        boton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(archivo(plantilla).exists());
    }

    @Test
    public void informacionMuestraVersionYAutor() {
        InformacionActivity info = Robolectric.buildActivity(InformacionActivity.class).setup().get();
        String texto = ((TextView) info.findViewById(R.id.informacion_version)).getText().toString();
        assertTrue(texto.startsWith("Version: 2.0.112 Beta\nBuild: 1812121550"));
        assertTrue(texto.contains("Autor: "));
    }
}
