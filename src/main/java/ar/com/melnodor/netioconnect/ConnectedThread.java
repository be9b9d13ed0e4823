package ar.com.melnodor.netioconnect;

import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection to the device (ConfigApp.threadConnected): writes text to the socket and hands
 * what arrives to the session log, the panel in keypad mode and the programming screen while it
 * retrieves. When the link drops or is closed the connection is cleared and the icon turns off.
 */
public class ConnectedThread extends Thread {

    private final BluetoothSocket socket;
    private final InputStream entrada;
    private final OutputStream salida;

    public ConnectedThread(BluetoothSocket socket) throws IOException {
        this.socket = socket;
        entrada = socket.getInputStream();
        salida = socket.getOutputStream();
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        try {
            int leidos;
            while ((leidos = entrada.read(buffer)) != -1) {
                recibido(new String(buffer, 0, leidos));
            }
        } catch (IOException e) {
            ConfigApp.debug("Conexion terminada: " + e.getMessage());
        }
        close();
        if (ConfigApp.threadConnected == this) {
            ConfigApp.threadConnected = null;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (ConfigApp.BT_ICON_ACTIVO != null && ConfigApp.threadConnected == null) {
                    ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTOFF);
                }
            }
        });
    }

    void recibido(String data) {
        ConfigApp.LOG_ACTUAL += data;
        PanelActivity panel = ConfigApp.panelActivity;
        if (ConfigApp.KEYBUSMODE && panel != null) {
            panel.setData(data);
        }
        programacion prog = ConfigApp.programacionACT;
        if (ConfigApp.recuperaPROG && prog != null) {
            String texto = prog.setData(data);
            if (texto != null) {
                ConfigApp.LOG_ACTUAL += texto;
            }
        }
    }

    public void write(String texto) {
        try {
            salida.write(texto.getBytes());
            salida.flush();
        } catch (IOException e) {
            ConfigApp.debug("Error al enviar: " + e.getMessage());
        }
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            ConfigApp.debug("Error al cerrar: " + e.getMessage());
        }
        // Unblocks a read that the closed socket leaves waiting.
        if (Thread.currentThread() != this) {
            interrupt();
        }
    }
}
