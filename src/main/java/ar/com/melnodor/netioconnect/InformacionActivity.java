/*
 * Shows a fixed information screen. onCreate fills a text view with version, build and author
 * lines, the menu registers its connection item as the shared ConfigApp icon with a connected or
 * disconnected image, and onStart reapplies the stored orientation.
 */
package ar.com.melnodor.netioconnect;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class InformacionActivity extends AppCompatActivity {

    MenuItem btLocalItem;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_informacion);

		TextView inf = (TextView) findViewById(R.id.informacion_version);
		
		
		// The text is built from literal values only, so nothing on this screen changes at
		// runtime.
		StringBuilder builder = new StringBuilder();
		builder.append("Version: ").append("2.0.112").append(" ").append("Beta");
		builder.append("\n");
		builder.append("Build: ").append("1812121550").append(" ").append("(Release)");
		builder.append("\n");
		builder.append("UnicoBT").append("\n");
		builder.append("Autor: Ejemplo Soft").append("\n2017\n\n");
		builder.append("http://www.ejemplo.example");
		inf.setText(builder.toString());
        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_informacion, menu);

        // Registering this item lets later connection updates change this screen's icon.
        btLocalItem = menu.findItem(R.id.action_informacion_ntcom);
		ConfigApp.BT_ICON_ACTIVO = btLocalItem;
		if (ConfigApp.threadConnected == null)
			ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTOFF);
		else
			ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTON);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if( item.getItemId() == R.id.action_informacion_back )
			salir(null);

		return super.onOptionsItemSelected(item);
	}

    public void salir(View v) {
        finish();
    }

	@Override
	public void onStart(){
		super.onStart();
		
		// Runs on every start, so an orientation chosen in settings applies when this screen is
		// shown again.
		ConfigApp.setOrientacion(InformacionActivity.this);
	}
	
}
