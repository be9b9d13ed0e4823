/*
 * Lets the user pick the screen orientation, set a key and regenerate templates, all through
 * static state in ConfigApp. onCreate reads the stored orientation and key into the widgets. The
 * spinner listener writes a changed orientation back and applies it at once. onPause copies the
 * typed key back on every pause and sets the DEMO flag from it. The menu publishes its connection
 * item as the shared icon and shows a connected or disconnected image depending on whether a
 * connection thread exists.
 */
package ar.com.melnodor.netioconnect;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import ar.com.melnodor.netioconnect.utils.GeneraPlantillas;

public class Configuracion extends AppCompatActivity {

    /**
     * Set in onCreate so the inner spinner listener can reapply orientation to this activity.
     */
    Activity ACTUAL = null;

    EditText conf_password;

    MenuItem btLocalItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_configuracion);

        ACTUAL = this;

        //Recupero orientacion del sistema
        ConfigApp.setOrientacion(this);

        Spinner orientacion = (Spinner) findViewById(R.id.orientacion);

        // Index 0 is used for "Portrait" and index 1 for any other stored value.
        orientacion.setSelection(ConfigApp.ORIENTATION_VALUE.equals("Portrait") ? 0 : 1);

        orientacion.setOnItemSelectedListener(new MyOnItemSelectedListener());

        conf_password = (EditText) findViewById(R.id.conf_password);
        conf_password.setText(ConfigApp.CLAVE_DENC);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_configuracion, menu);

        // This item replaces the previous screen's item as the shared ConfigApp icon, so later
        // connection changes update this menu.
        btLocalItem = menu.findItem(R.id.action_configuracion_ntcom);
        ConfigApp.BT_ICON_ACTIVO = btLocalItem;
        if (ConfigApp.threadConnected == null)
            ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTOFF);
        else
            ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTON);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_configuracion_back)
            salir(null);

        return super.onOptionsItemSelected(item);
    }

    public void onPause( ) {
        super.onPause();

        // The typed key is copied back to ConfigApp on every pause, before the screen that comes
        // back resumes, so leaving the screen by any
        // route (back, menu or another activity) saves it.
        ConfigApp.CLAVE_DENC = conf_password.getText().toString();
        ConfigApp.debug("PASSS: ***");
        // The match is exact and case-sensitive, so only the key "DEMO" turns demo mode on; any
        // other key, including an empty one, turns it off.
        if (ConfigApp.CLAVE_DENC.equals("DEMO")) {
            ConfigApp.DEMO = true;
        } else {
            ConfigApp.DEMO = false;
        }
    }

    public void salir(View v) {
        finish();
    }

    public void generarPlantillas(View v) {

        //Construyo dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Templates are generated only after confirmation, because generation may overwrite
        // existing ones.
        builder.setTitle( "Sobreescribe plantillas existenetes ?");


        builder.setPositiveButton(R.string.option_ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new GeneraPlantillas(Configuracion.this);
            }
        });

        // Cancel does nothing beyond the dialog's default dismissal.
        builder.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        final AlertDialog dialog = builder.create();
        // The dialog's buttons exist only once it is shown, so icons and transparent backgrounds
        // are set in the show callback rather than after create().
        dialog.setOnShowListener( new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface shownDialog) {
                AlertDialog alert = (AlertDialog) shownDialog;
                Button cancelButton = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                Button okButton = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                cancelButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_cancel, 0, 0, 0);
                cancelButton.setBackgroundColor(Color.TRANSPARENT);
                okButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_ok, 0, 0, 0);
                okButton.setBackgroundColor(Color.TRANSPARENT);
                cancelButton.invalidate();
                okButton.invalidate();
            }
        });

        dialog.show();
    }

    public class MyOnItemSelectedListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            String selec = parent.getItemAtPosition(pos).toString();

            // A selection equal to the stored value is ignored, so selecting the already-active
            // orientation does not reapply it.
            if (!ConfigApp.ORIENTATION_VALUE.equals(selec)) {
                ConfigApp.ORIENTATION_VALUE = selec;
                ConfigApp.setOrientacion(ACTUAL);
            }

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }
}
