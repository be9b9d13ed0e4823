/*
 * Robolectric tests of the connection path, using helpers inherited from PruebaBase such as
 * principal, tocar, conectar, abrir, esperar and the simulated dispositivo. Each test drives a
 * screen, lets the device send, cut or report the link, then waits with esperar until the shared
 * ConfigApp state matches. The later tests cover how PanelActivity turns STQ status lines into
 * zone colours, animations and beeps, the keypad codes it sends, and its line reassembly.
 */
package ar.com.melnodor.netioconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

public class ConexionTest extends PruebaBase {

    @Test
    public void conectaConElDispositivoVinculadoYDesconecta() {
        MainActivity main = principal();
        tocar(main.findViewById(R.id.main_conectar), 100, 100);
        Bluetooth bt = elegirDispositivo(main);
        ListView lista = bt.findViewById(R.id.bt_lista);
        assertEquals(DispositivoSimulado.NOMBRE + "\n" + DispositivoSimulado.DIRECCION, lista.getAdapter().getItem(0));
        // The connection is made on a background thread, so the test waits for both the shared
        // connection and the screen finishing instead of asserting at once.
        esperar(() -> ConfigApp.threadConnected != null && bt.isFinishing());
        assertEquals(R.drawable.ic_unico_on, icono(ConfigApp.BT_ICON_ACTIVO));

        // Reopening the connect screen while connected makes its onStart enable the disconnect
        // button.
        main.bluetooth();
        Bluetooth bt2 = abrir(main, Bluetooth.class);
        bt2.findViewById(R.id.bt_desconectar).performClick();
        // Waits because clearing threadConnected and switching the icon off happen later on the
        // reader thread, after close.
        esperar(() -> ConfigApp.threadConnected == null && icono(ConfigApp.BT_ICON_ACTIVO) == R.drawable.ic_unico_off
                && !dispositivo.conectado());
    }

    @Test
    public void diceSiNoPudoConectarOSiBluetoothEstaApagado() throws Exception {
        BluetoothAdapter adaptador = BluetoothAdapter.getDefaultAdapter();
        // Opens and closes a socket to the first bonded device before the screen tries; the test
        // then expects the screen's connect to fail.
        adaptador.getBondedDevices().iterator().next().createRfcommSocketToServiceRecord(Bluetooth.SPP_UUID).close();
        MainActivity main = principal();
        main.bluetooth();
        Bluetooth bt = elegirDispositivo(main);
        esperar(() -> "No se pudo conectar".equals(toast()));
        // A failed connect leaves no connection behind.
        assertNull(ConfigApp.threadConnected);

        // With the adapter disabled, onCreate takes the "Bluetooth apagado" branch and adds no
        // rows.
        shadowOf(adaptador).setEnabled(false);
        main.bluetooth();
        bt = abrir(main, Bluetooth.class);
        assertEquals("Bluetooth apagado", LogTest.texto(bt, R.id.bt_estado));
        assertEquals(0, ((ListView) bt.findViewById(R.id.bt_lista)).getAdapter().getCount());
    }

    @Test
    public void unEnlaceCaidoLimpiaLaConexion() {
        conectar();
        // A drop from the device side must end the reader and clear the connection with no user
        // action.
        dispositivo.cortar();
        esperar(() -> ConfigApp.threadConnected == null && icono(ConfigApp.BT_ICON_ACTIVO) == R.drawable.ic_unico_off);
    }

    @Test
    public void cerrarLaPantallaPrincipalCierraLaConexion() {
        // The main screen is set up before connecting, and destroying it is expected to close the
        // link on both sides.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        conectar();
        controller.pause().stop().destroy();
        esperar(() -> ConfigApp.threadConnected == null && !dispositivo.conectado());
    }

    @Test
    public void loRecibidoVaAlLogYAlPanel() throws Exception {
        conectar();
        dispositivo.enviar("HOLA\r\n");
        // Received text reaches LOG_ACTUAL through ConnectedThread.recibido, and the log screen
        // then shows it.
        esperar(() -> ConfigApp.LOG_ACTUAL.contains("HOLA\r\n"));
        assertTrue(LogTest.texto(Robolectric.buildActivity(LogActivity.class).setup().get(), R.id.log_text).contains("HOLA"));

        PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
        // Twelve comma fields; per this test and the ones below, field 8 drives z01, field 1
        // drives z08 and field 12 the buzzer.
        dispositivo.estado = "0,0,0,0,0,0,0,1,0,0,0,0";
        dispositivo.enviar("STQ:" + dispositivo.estado + "\r\n");
        esperar(() -> color(panel.findViewById(R.id.z01)) == color(R.color.ZONA_ENCENDIDO));
    }

    @Test
    public void elPanelEntraEnModoTecladoYLoDeja() {
        conectar();
        ActivityController<PanelActivity> panel = Robolectric.buildActivity(PanelActivity.class).setup();
        // Opening the panel is expected to send "keybus" then "STQ0" and to turn KEYBUSMODE on;
        // stopping it sends "+++" and clears panelActivity.
        esperar(() -> dispositivo.recibidas.size() == 2);
        assertEquals(Arrays.asList("keybus", "STQ0"), dispositivo.recibidas);
        assertTrue(ConfigApp.KEYBUSMODE);
        panel.pause().stop();
        esperar(() -> dispositivo.recibidas.size() == 3);
        assertEquals("+++", dispositivo.recibidas.get(2));
        assertNull(ConfigApp.panelActivity);
    }

    /**
     * Each media lookup counts one beep and answers with a 10 ms clip with no preparation delay,
     * so playback ends quickly.
     */
    static AtomicInteger contarBeeps() {
        AtomicInteger beeps = new AtomicInteger();
        ShadowMediaPlayer.setMediaInfoProvider(fuente -> {
            beeps.incrementAndGet();
            return new ShadowMediaPlayer.MediaInfo(10, 0);
        });
        return beeps;
    }

    @Test
    public void elEstadoEnciendeZonasYLucesYSuenaElBuzzer() {
        AtomicInteger beeps = contarBeeps();
        conectar();
        // Field 1 is 2, so z08 lights and animates, while field 8 is 1, so z01 lights without
        // animation; field 11 is 2, so SY lights and animates.
        dispositivo.estado = "2,0,0,0,0,0,0,1,1,0,2,3";
        PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
        TextView z1 = panel.findViewById(R.id.z01), z8 = panel.findViewById(R.id.z08);
        esperar(() -> z8.getAnimation() != null);
        assertEquals(color(R.color.ZONA_ENCENDIDO), color(z1));
        assertNull(z1.getAnimation());
        assertEquals(color(R.color.ZONA_ENCENDIDO), color(z8));
        assertEquals(color(R.color.ZONA_APAGADO), color(panel.findViewById(R.id.z02)));
        assertEquals(color(R.color.RY_ENCENDIDO), color(panel.findViewById(R.id.panel_ry)));
        assertEquals(color(R.color.SY_ENCENDIDO), color(panel.findViewById(R.id.panel_sy)));
        assertNotNull(panel.findViewById(R.id.panel_sy).getAnimation());
        assertEquals(color(R.color.AR_APAGADO), color(panel.findViewById(R.id.panel_ar)));
        esperar(() -> beeps.get() >= 2);
    }

    @Test
    public void lasTeclasEnvianSuCodigoConUnBeep() {
        AtomicInteger beeps = contarBeeps();
        conectar();
        PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
        // Keys are touched only after the device reports keypad mode.
        esperar(() -> dispositivo.keybus);
        tocar(panel.findViewById(R.id.tecla1), 10, 10);
        tocar(panel.findViewById(R.id.tecla_a), 10, 10);
        tocar(panel.findViewById(R.id.tecla_p), 10, 10);
        esperar(() -> dispositivo.teclas.size() == 3 && beeps.get() >= 3);
        // The key labelled a sends "*" and the key labelled p sends "@P".
        assertEquals(Arrays.asList("1", "*", "@P"), dispositivo.teclas);
        assertTrue(dispositivo.recibidas.contains("kby:@P"));
    }

    @Test
    public void elPanelArmaLineasPartidasYJuntas() {
        PanelActivity panel = Robolectric.buildActivity(PanelActivity.class).setup().get();
        // Text before "STQ:" is dropped and a line counts only once CR LF arrives, so Z08 is set
        // only after the second chunk.
        panel.setData("basura STQ:1,0,0,0,0");
        panel.setData(",0,0,0,0,0,0,0\r\n");
        assertEquals("1", panel.PANEL.Z08);
        // Two whole lines in one chunk are applied in order, so the second wins; an empty datas
        // shows nothing is left buffered.
        panel.setData("STQ:0,0,0,0,0,0,0,1,0,0,0,3\r\nSTQ:0,0,0,0,0,0,1,0,0,0,0,4\r\n");
        assertEquals("0", panel.PANEL.Z01);
        assertEquals("1", panel.PANEL.Z02);
        assertEquals("4", panel.PANEL.getBuzzer());
        assertEquals("", panel.PANEL.datas);
        // A line whose CR and LF come in different chunks.
        panel.setData("STQ:0,0,0,0,0,0,0,0,0,0,0,5\r");
        panel.setData("\nSTQ:0,0,0,0,0,0,0,0,0,0,0,6\r\n");
        assertEquals("0", panel.PANEL.Z02);
        assertEquals("6", panel.PANEL.getBuzzer());
    }
}
