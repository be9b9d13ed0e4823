/*
 * Tests of the main screen: button layout in portrait and landscape, the DEMO label and off icon
 * at start, first-run creation of NETIO with its templates, the storage permission request, saving
 * settings across pause and stop, and which screen each button and menu item opens.
 */
package ar.com.melnodor.netioconnect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

public class MainActivityTest extends PruebaBase {

    /**
     * Kept in sorted order because the folder listing is sorted before assertArrayEquals.
     */
    static final String[] PLANTILLAS = {"Plantilla NTCom 2EIPCOM.ntc", "Plantilla NTCom23.ntc", "Plantilla NTCom4.ntc",
            "Plantilla NTLink GR.ntc", "Plantilla NTLink.ntc", "Plantilla WiFi App.ntc"};

    @Test
    public void arrancaEnVerticalConDemoYConexionApagada() {
        MainActivity main = principal();
        View conectar = main.findViewById(R.id.main_conectar);
        View panel = main.findViewById(R.id.main_panel);
        // In portrait the two buttons sit under different grandparents; in landscape they share
        // one.
        assertNotSame(conectar.getParent().getParent(), panel.getParent().getParent());
        assertEquals(View.VISIBLE, main.findViewById(R.id.main_demo).getVisibility());
        assertEquals(R.drawable.ic_unico_off, icono(ConfigApp.BT_ICON_ACTIVO));

        // The test expects lowercase "demo" to hide the label.
        ConfigApp.CLAVE_DENC = "demo";
        main = principal();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.main_demo).getVisibility());
    }

    @Test
    @Config(qualifiers = "land")
    public void arrancaEnHorizontalConLosBotonesEnUnaFila() {
        MainActivity main = principal();
        assertSame(main.findViewById(R.id.main_conectar).getParent().getParent(),
                main.findViewById(R.id.main_panel).getParent().getParent());
    }

    @Test
    public void primerArranqueCreaCarpetasYPlantillasUnaVez() {
        principal();
        // Only .ntc files are counted, so NETIO/LOG does not affect the check.
        String[] copiadas = archivo("NETIO").list((d, n) -> n.endsWith(".ntc"));
        java.util.Arrays.sort(copiadas);
        assertArrayEquals(PLANTILLAS, copiadas);
        assertTrue(archivo("NETIO/LOG").isDirectory());

        // NETIO exists: nothing is copied again.
        archivo("NETIO/" + PLANTILLAS[0]).delete();
        principal();
        assertFalse(archivo("NETIO/" + PLANTILLAS[0]).exists());
    }

    @Test
    public void pidePermisosYCreaLasCarpetasAlConcederlos() {
        // With write permission denied, main must ask with request code 1 for both write and read.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = principal();
        ShadowActivity.PermissionsRequest pedido = shadowOf(main).getLastRequestedPermission();
        assertEquals(1, pedido.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, pedido.requestedPermissions);

        // Without the permission the phone could not write NETIO.
        for (File f : archivo("NETIO").listFiles()) f.delete();
        archivo("NETIO").delete();
        // Granting both permissions must recreate NETIO, its templates and NETIO/LOG.
        main.onRequestPermissionsResult(1, pedido.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(PLANTILLAS.length, archivo("NETIO").list((d, n) -> n.endsWith(".ntc")).length);
        assertTrue(archivo("NETIO/LOG").isDirectory());
    }

    @Test
    public void guardaYRecuperaLaConfiguracion() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Set after setup so that pause and stop are what save them.
        ConfigApp.ORIENTATION_VALUE = "Landscape";
        ConfigApp.CLAVE_DENC = "1234";
        ConfigApp.FULLNAMEPROG = "/sdcard/NETIO/a.ntc";
        controller.pause().stop();

        ConfigApp.ORIENTATION_VALUE = "Portrait";
        ConfigApp.CLAVE_DENC = "DEMO";
        ConfigApp.FULLNAMEPROG = null;
        // Reset first, so only restoring saved settings can bring back the earlier values.
        principal();
        assertEquals("Landscape", ConfigApp.ORIENTATION_VALUE);
        assertEquals("1234", ConfigApp.CLAVE_DENC);
        assertEquals("/sdcard/NETIO/a.ntc", ConfigApp.FULLNAMEPROG);
    }

    @Test
    public void cadaBotonAbreSuPantallaYUnDeslizamientoNinguna() {
        MainActivity main = principal();
        Object[][] botones = {{R.id.main_conectar, Bluetooth.class}, {R.id.main_programaciones, programacion.class},
                {R.id.main_registros, LogActivity.class}, {R.id.main_panel, PanelActivity.class}};
        for (Object[] b : botones) {
            View boton = main.findViewById((Integer) b[0]);
            // A touch at 100,200 must start nothing while one at 100,130 starts the button's
            // screen; the test name treats the first as a swipe.
            tocar(boton, 100, 200);
            assertNull(shadowOf(main).getNextStartedActivity());
            tocar(boton, 100, 130);
            assertEquals(((Class<?>) b[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        // The menu item action_main_ntcom also opens the connect screen.
        Object[][] menu = {{R.id.action_configuracion, Configuracion.class}, {R.id.action_main_informacion, InformacionActivity.class},
                {R.id.action_main_ntcom, Bluetooth.class}, {R.id.action_main_web, WebActivity.class}};
        for (Object[] m : menu) {
            shadowOf(main).clickMenuItem((Integer) m[0]);
            assertEquals(((Class<?>) m[1]).getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
    }
}
