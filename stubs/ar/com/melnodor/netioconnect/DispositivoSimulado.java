/*
 * STAND-IN: the alarm panel's communicator, a device that is not rebuilt here. It is paired with
 * Robolectric's Bluetooth adapter and serves the app's RFCOMM socket from a thread of its own for
 * as long as the app is connected. It reads CRLF-ended lines and answers them:
 *   keybus / +++          enter / leave keypad mode
 *   STQ0                  answers "STQ:" and its 12 status fields (zones 8 to 1, RY, AR, SY, BZ)
 *   kby:<key>             in keypad mode records the key and answers the status line
 *   AVATEC#<key>#<pairs>  stores the "name:value;" pairs
 *   AVATEC#<key>#         answers "AVATEC#" and every stored pair as "name:value;"
 * When clave is set, AVATEC lines with another key are ignored.
 * Every line received is kept, so a run can read what the app sent.
 */
package ar.com.melnodor.netioconnect;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;

public class DispositivoSimulado extends Thread {

    public static final String NOMBRE = "Comunicador simulado";
    public static final String DIRECCION = "00:11:22:33:44:55";

    public final List<String> recibidas = Collections.synchronizedList(new ArrayList<String>());
    public final List<String> teclas = Collections.synchronizedList(new ArrayList<String>());
    public final Map<String, String> programacion = Collections.synchronizedMap(new LinkedHashMap<String, String>());
    public volatile String estado = "0,0,0,0,0,0,0,0,0,0,0,0";
    public volatile boolean keybus = false;
    public volatile String clave = null;

    private final BluetoothSocket socket;
    private volatile boolean caido = false;

    private DispositivoSimulado(BluetoothSocket socket) {
        this.socket = socket;
        setDaemon(true);
    }

    /** Turns Bluetooth on, pairs the stand-in and starts it waiting for the app's connection. */
    public static DispositivoSimulado emparejar() throws IOException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
        shadowAdapter.setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(DIRECCION);
        shadowOf(device).setName(NOMBRE);
        shadowAdapter.setBondedDevices(Collections.singleton(device));
        // Robolectric hands every createRfcommSocketToServiceRecord this same socket.
        DispositivoSimulado dispositivo = new DispositivoSimulado(device.createRfcommSocketToServiceRecord(Bluetooth.SPP_UUID));
        dispositivo.start();
        return dispositivo;
    }

    public boolean conectado() {
        return socket.isConnected() && !caido;
    }

    /** Drops the link, as a device that goes out of range. */
    public void cortar() {
        caido = true;
    }

    /** Sends text to the app. */
    public void enviar(String texto) throws IOException {
        OutputStream salida = shadowOf(socket).getInputStreamFeeder();
        salida.write(texto.getBytes());
        salida.flush();
    }

    @Override
    public void run() {
        try {
            while (!socket.isConnected() && !caido) {
                Thread.sleep(5);
            }
            InputStream entrada = shadowOf(socket).getOutputStreamSink();
            StringBuilder linea = new StringBuilder();
            while (conectado()) {
                // Only what is there is read, so a finished writer thread never breaks the pipe.
                if (entrada.available() == 0) {
                    Thread.sleep(5);
                    continue;
                }
                char c = (char) entrada.read();
                if (c == '\n') {
                    atender(linea.toString().replace("\r", ""));
                    linea.setLength(0);
                } else {
                    linea.append(c);
                }
            }
            shadowOf(socket).getInputStreamFeeder().close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void atender(String linea) throws IOException {
        recibidas.add(linea);
        if (linea.equals("keybus")) {
            keybus = true;
        } else if (linea.equals("+++")) {
            keybus = false;
        } else if (linea.equals("STQ0")) {
            enviar("STQ:" + estado + "\r\n");
        } else if (linea.startsWith("kby:") && keybus) {
            teclas.add(linea.substring(4));
            enviar("STQ:" + estado + "\r\n");
        } else if (linea.startsWith("AVATEC#") && linea.indexOf('#', 7) != -1
                && (clave == null || linea.startsWith("AVATEC#" + clave + "#"))) {
            String pares = linea.substring(linea.indexOf('#', 7) + 1);
            if (pares.isEmpty()) {
                StringBuilder respuesta = new StringBuilder("AVATEC#");
                synchronized (programacion) {
                    for (Map.Entry<String, String> par : programacion.entrySet()) {
                        respuesta.append(par.getKey()).append(':').append(par.getValue()).append(';');
                    }
                }
                enviar(respuesta.append("\r\n").toString());
            }
            for (String par : pares.split(";")) {
                int dosPuntos = par.indexOf(':');
                if (dosPuntos > 0) {
                    programacion.put(par.substring(0, dosPuntos), par.substring(dosPuntos + 1));
                }
            }
        }
    }
}
