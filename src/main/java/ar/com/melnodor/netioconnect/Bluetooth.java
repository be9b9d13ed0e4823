/*
 * Lists the adapter's bonded devices and keeps them in a list parallel to the shown rows, so a
 * tapped position maps straight to its device. A tap starts a background thread that opens an
 * RFCOMM socket, wraps it in a ConnectedThread published in ConfigApp.threadConnected and started,
 * then on the UI thread turns the shared icon on and closes this screen. On failure the status
 * text is restored and a toast is shown. onStart enables the disconnect button only while a
 * connection is held.
 */
package ar.com.melnodor.netioconnect;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

/**
 * Connect screen: lists the paired devices, connects to the tapped one over RFCOMM and keeps the
 * connection in ConfigApp.threadConnected; while connected it offers a disconnect.
 */
public class Bluetooth extends AppCompatActivity {

    /**
     * ConexionTest reads this to open a socket to the paired device with the same UUID.
     */
    static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    TextView fld_estado;
    Button fld_desconectar;
    /**
     * Index i here is row i of the list adapter; onItemClick relies on that. It stays empty when
     * there is no adapter or Bluetooth is off, so the list shows no rows.
     */
    final ArrayList<BluetoothDevice> dispositivos = new ArrayList<BluetoothDevice>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bluetooth);

        fld_estado = (TextView) findViewById(R.id.bt_estado);
        fld_desconectar = (Button) findViewById(R.id.bt_desconectar);
        ListView lista = (ListView) findViewById(R.id.bt_lista);

        ArrayList<String> nombres = new ArrayList<String>();
        // Only the third case, adapter present and enabled, fills the lists.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            fld_estado.setText("Bluetooth no disponible");
        } else if (!adapter.isEnabled()) {
            fld_estado.setText("Bluetooth apagado");
        } else {
            fld_estado.setText("Dispositivos vinculados");
            Set<BluetoothDevice> vinculados = adapter.getBondedDevices();
            // A null set leaves both lists empty.
            if (vinculados != null) {
                for (BluetoothDevice device : vinculados) {
                    dispositivos.add(device);
                    // Row text is the name, a line break, then the address; ConexionTest checks
                    // this exact format.
                    nombres.add(device.getName() + "\n" + device.getAddress());
                }
            }
        }
        lista.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, nombres));
        lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes dispositivos directly because both lists were filled in the
                // same loop.
                conectar(dispositivos.get(position));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reapplied on every start so an orientation changed in settings takes effect on return.
        ConfigApp.setOrientacion(this);
        // Checked in onStart rather than onCreate, so returning to this screen shows whether a
        // connection is held now.
        fld_desconectar.setEnabled(ConfigApp.threadConnected != null);
    }

    void conectar(final BluetoothDevice device) {
        // connect blocks, so it runs on a new thread while this text shows progress.
        fld_estado.setText("Conectando " + device.getName() + " ...");
        new Thread() {
            public void run() {
                try {
                    BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                    // Any exception from here on goes to the catch block, which leaves
                    // ConfigApp.threadConnected as it was.
                    socket.connect();
                    // Published before start, so the reader's own check that threadConnected is
                    // itself holds when the link later ends.
                    ConfigApp.threadConnected = new ConnectedThread(socket);
                    ConfigApp.threadConnected.start();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The icon belongs to whichever screen registered it and may be null.
                            if (ConfigApp.BT_ICON_ACTIVO != null) {
                                ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTON);
                            }
                            // The connection outlives this screen; the test waits on isFinishing.
                            finish();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // The device list stays, so the user can tap again.
                            fld_estado.setText("Dispositivos vinculados");
                            Toast.makeText(Bluetooth.this, "No se pudo conectar", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }.start();
    }

    /**
     * Runs on a click of the disconnect button. close does not clear threadConnected; the reader
     * thread does that when its read ends, then posts the off icon.
     */
    public void desconectar(View v) {
        if (ConfigApp.threadConnected != null) {
            ConfigApp.threadConnected.close();
        }
        fld_desconectar.setEnabled(false);
    }
}
