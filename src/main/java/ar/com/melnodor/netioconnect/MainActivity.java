/*
 * Main screen of the app: it picks a portrait or landscape layout, routes taps on four image
 * buttons and menu items to the other activities, and keeps the connection icon in step with
 * ConfigApp.threadConnected. On a fresh start it loads orientation, key and program name from this
 * activity's preferences, and onStop writes them back. It also checks external storage and
 * permissions, creates the NETIO folders and templates, and sets ConfigApp.EXTSTORAGE and
 * ConfigApp.FS for other screens. A background HEAD request opens WebActivity when
 * ConfigApp.WEBPAGE answers 200.
 */
package ar.com.melnodor.netioconnect;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.melnodor.netioconnect.utils.GeneraPlantillas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class MainActivity extends AppCompatActivity {

	TextView DEMO;       //  Texto  indicando clave DEMO

	ImageButton conectarbtn;
	ImageButton programacionesbtn;
	ImageButton registrosbtn;
	ImageButton tecladobtn;

	MenuItem fld_BT_LOCAL=null;  // Referencia de icono BT en Local

	/**
	 * True only on a fresh start; a restored state turns it off so preferences and the web check
	 * run once.
	 */
	Boolean nuevo=true;  // Indica si viene por Registry
	boolean noti=false;

	/**
	 * Shared by the four buttons: a release whose x is within ConfigApp.MIN_SWIPE_DISTANCE of the
	 * press counts as a tap. Example: press at x=100, release at x=130 gives 30, which runs the
	 * button's action only if 30 does not exceed that distance.
	 */
	View.OnTouchListener touch = new View.OnTouchListener() {
		private int oldX;
		private int newX;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Moves and any other actions return early, so oldX keeps the x of the press until
			// release.
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					break;

				case MotionEvent.ACTION_UP:
					newX = (int) event.getX();
					if (Math.abs(newX-oldX) <= ConfigApp.MIN_SWIPE_DISTANCE) {
						if (v == conectarbtn) {
							bluetooth();
						}
						if (v == programacionesbtn) {
							programacion();
						}
						if (v == registrosbtn) {
							log();
						}
						if (v == tecladobtn) {
							panel();
						}
					}

					break;
				case MotionEvent.ACTION_CANCEL:
					break;
				default:
					return true;
			}
			// On press this stores the starting x and marks the button selected; release or cancel
			// clears the selection.
			oldX = (int) event.getX();
			v.setSelected(event.getAction() == MotionEvent.ACTION_DOWN);
			return true;
		}
	};


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle("");
		int portrait = getResources().getConfiguration().orientation;

		// The layout is chosen once per creation from the current orientation.
		switch (portrait) {
			case Configuration.ORIENTATION_PORTRAIT:
				setContentView(R.layout.activity_main);
				break;
			case Configuration.ORIENTATION_LANDSCAPE:
				setContentView(R.layout.activity_main_landscape);
				break;
		}

		DEMO = (TextView)findViewById(R.id.main_demo);

		//ImageButton Asignacion y Eventos
		conectarbtn = (ImageButton) findViewById(R.id.main_conectar);
		conectarbtn.setOnTouchListener(touch);
		programacionesbtn = (ImageButton) findViewById(R.id.main_programaciones);
		programacionesbtn.setOnTouchListener(touch);
		registrosbtn = (ImageButton) findViewById(R.id.main_registros);
		registrosbtn.setOnTouchListener(touch);
		tecladobtn = (ImageButton) findViewById(R.id.main_panel);
		tecladobtn.setOnTouchListener(touch);

		//	Iconos de bluetooth
		ConfigApp.BTON = R.drawable.ic_unico_on;           // Icono  BT activo
		ConfigApp.BTOFF = R.drawable.ic_unico_off;        // Icono  BT modo apagado

		if (savedInstanceState != null) {
			nuevo=false;
		}

		if (nuevo) {
			// Recover the data.
			SharedPreferences settings = getPreferences(MODE_PRIVATE);
			// Stored values override ConfigApp's defaults; with nothing saved the defaults stay.
			ConfigApp.ORIENTATION_VALUE = settings.getString(ConfigApp.ORIENTATION_TAG, ConfigApp.ORIENTATION_VALUE);
            debug(ConfigApp.ORIENTATION_VALUE +"\n");

			//	RECUPERA CONFIGURACION
			ConfigApp.CLAVE_DENC = settings.getString(ConfigApp.CLAVE_DENC_TAG, ConfigApp.CLAVE_DENC);
			ConfigApp.FULLNAMEPROG = settings.getString(ConfigApp.FULLNAMEPROG_TAG, ConfigApp.FULLNAMEPROG);
            debug(ConfigApp.FULLNAMEPROG + "\n");

			// Runs the HEAD check off the main thread; MyTask opens the web screen only if the
			// page answers 200.
			new MyTask().execute(ConfigApp.WEBPAGE);

		}
		debug("Android: "+ Build.VERSION.RELEASE + " (API level " + Build.VERSION.SDK_INT + ")");
		debug("onCreate()\n");


		// PRECONDICION S.O.:   CREA DIRECTORIOS NETIO  SI no existen

		if (permisosWrite()) {

			// The templates are made only when NETIODIR is created right now; createDir returns
			// false if it already existed.
			if (createDir(ConfigApp.NETIODIR)) {
				new GeneraPlantillas(this);
			}
			// Also sets ConfigApp.EXTSTORAGE and ConfigApp.FS, which LogActivity uses to build log
			// paths.
			createDir(ConfigApp.NETIODIR + ConfigApp.FS + ConfigApp.NETIOLOGDIR);

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// En el caso que se presente el ActionBar, agrega los ítems a la barra como referencia.
		getMenuInflater().inflate(R.menu.menu_main, menu);

		//Menu Items
		fld_BT_LOCAL=menu.findItem(R.id.action_main_ntcom);

		// Takes back the shared icon slot, which other screens such as LogActivity overwrite with
		// their own item.
		ConfigApp.BT_ICON_ACTIVO=fld_BT_LOCAL;
		ConfigApp.debug("PSA0");

		if (ConfigApp.threadConnected == null) {
					// With no connection, any notification under ConfigApp.NOTIFICATION_ID is
					// cancelled as well.
					removeNotification();
            ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTOFF);
        } else {
        	ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTON);
		}

		return true;
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // en el caso de presionarse un item.
        int item_id=item.getItemId();

               switch (item_id) {

        	case R.id.action_configuracion:
				configuracion();
                break;

        		case R.id.action_main_informacion:
				informacion();
				break;

			case R.id.action_main_ntcom:
                   bluetooth();
                    break;
            case R.id.action_main_web:
				webSplash(true);
                   break;
            default:
                break;
        }

        return super.onOptionsItemSelected(item);
    }

	@Override
	public void onStart() {
		super.onStart();
		debug("- onStart()\n");
		ConfigApp.setOrientacion(this);

	}
	@Override
	public void onResume() {
		super.onResume();
		debug("- - onResume()\n");
		ConfigApp.debug("PSA1");
		// Restores this screen's item after returning from another screen; it is still null if the
		// menu has not been built yet, hence the check below.
		ConfigApp.BT_ICON_ACTIVO=fld_BT_LOCAL;

		if(ConfigApp.BT_ICON_ACTIVO !=null) {

			if (ConfigApp.threadConnected == null) {
				ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTOFF);
			} else {
				ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTON);
			}
		}

		// DEMO mode depends only on the stored key being exactly "DEMO"; the label is hidden, not
		// removed, otherwise.
		if (ConfigApp.CLAVE_DENC.equals("DEMO")){
			ConfigApp.DEMO=true;
		}else{
			ConfigApp.DEMO= false;
		}

		if (ConfigApp.DEMO) {
			DEMO.setVisibility(View.VISIBLE);
		} else {
			DEMO.setVisibility(View.INVISIBLE);
		}
	}
	@Override
	public void onPause() {
		super.onPause();
		debug("- - onPause()\n");
    }
	@Override
	public void onRestart() {
		super.onRestart();
		debug("- onRestart()\n");
    }
	@Override
	public void onStop () {
		debug("- onStop()\n");
		super.onStop();

		SharedPreferences settings = getPreferences(MODE_PRIVATE);

		// Guarda Variables

		SharedPreferences.Editor editor = settings.edit();
		// Saves the three values that onCreate reloads on a fresh start; commit writes them before
		// returning.
		editor.putString(ConfigApp.ORIENTATION_TAG, ConfigApp.ORIENTATION_VALUE);

        //	GRABA CONFIGURACION
		editor.putString(ConfigApp.CLAVE_DENC_TAG, ConfigApp.CLAVE_DENC);
		editor.putString(ConfigApp.FULLNAMEPROG_TAG, ConfigApp.FULLNAMEPROG);

		editor.commit();

		debug("- onStop() 2\n");

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		debug("- onDestroy (Main)\n");

		// Closes the shared connection when the main screen is destroyed.
		if(ConfigApp.threadConnected!=null) {
			ConfigApp.threadConnected.close();
		}
	}
	@Override
	protected  void onSaveInstanceState(Bundle outState) {
		debug("- - - onSaveInstanceState()\n");
		super.onSaveInstanceState(outState);
	}
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		debug("- - - onRestoreInstanceState()\n");

	}
	private void tToast(String mensaje) {    //	Texto en  Toast
		Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
	}
	private void  debug(String mensaje) {
		ConfigApp.debug(mensaje);
	}
	public void bluetooth() {
		Intent intent = new Intent(this, Bluetooth.class);
		startActivity(intent);
	}

	public void programacion() {
		Intent intent = new Intent(this, programacion.class);
		startActivity(intent);
	}

	public void configuracion() {
		Intent intent= new Intent(this,Configuracion.class);
		startActivity(intent);
	}

	public void log() {
		Intent intent= new Intent(this,LogActivity.class);
		startActivity(intent);
	}

	public void webSplash(boolean webpage) {
		Intent intent= new Intent(this,WebActivity.class);
		intent.putExtra("WEBPAGE",webpage);
		startActivity(intent);
	}

	public void informacion() {
		Intent intent= new Intent(this,InformacionActivity.class);
		startActivity(intent);
	}

	public void panel() {
		Intent intent= new Intent(this,PanelActivity.class);
		startActivity(intent);
	}

	/**
	 * Returns false only when external storage is not mounted writable. On API 23+ it requests the
	 * read and write permissions with code 1 if either is missing, and still returns true, so
	 * onCreate tries the folders before the answer; onRequestPermissionsResult repeats them if
	 * granted.
	 */
	public  boolean  permisosWrite()  {

		/*
		Revisa acceso total al almacenamiento.
				 */
		boolean mExternalStorageAvailable = false;
		boolean mExternalStorageWriteable = false;

		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			mExternalStorageAvailable = mExternalStorageWriteable= true;

		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// Si no se escribira
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;

		} else {
			// FALLA PORQUE NO SE PUEDE LEER EL ALMACENAMIENTO.
			mExternalStorageAvailable = mExternalStorageWriteable = false;
		}
		debug("Almacenamiento externo: "+mExternalStorageAvailable+"\n");
		debug("Almacenamiento externo write: "+mExternalStorageWriteable+"\n");
		if (!mExternalStorageWriteable) {    // RETORNA  si no puede ESCRIBIR ( NO  CONTINUA)
			return false ;
		}

		// seccion para permiso en dispositivos 6.0
		// REVISA PERMISO para 6.0
		debug("Version: "+ Build.VERSION.SDK_INT+"\n");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {  //Revisa si la version es 23 o mayor

			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {

				debug("Permiso ya concedido \n");

			} else {
				debug("Solicitar permisos. \n");

				ActivityCompat.requestPermissions(this,
					                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
					                    1);
			}
		}else {
			debug("Version ("+ Build.VERSION.SDK_INT+") No necesita solicitar permisos\n" );
		}
		return true ;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],int[] grantResults) {
		switch (requestCode) {
			case 1: {
				// Si el permiso es Concedido
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					debug("Permiso concedido \n");
					if (createDir(ConfigApp.NETIODIR)) {
						new GeneraPlantillas(this);
					}
					createDir(ConfigApp.NETIODIR + ConfigApp.FS + ConfigApp.NETIOLOGDIR);

				} else {
					debug("Permiso denegado \n");

				}
				return;
			}
		}
	}

	/**
	 * Returns true only when the folder did not exist and mkdirs succeeded; an existing folder, or
	 * an existing file with that name, gives false. It also refreshes ConfigApp.EXTSTORAGE and
	 * ConfigApp.FS on every call.
	 */
	public boolean createDir (String nom_dir) {

		/*
		 Crea el directorio en el almacenamiento externo si no existe.
		 Devuelve true solo si lo creo.
		 */
		String pathSetSdCard = "" ;


		ConfigApp.EXTSTORAGE= Environment.getExternalStorageDirectory().toString();
		ConfigApp.FS=File.separator;

		pathSetSdCard=ConfigApp.EXTSTORAGE + ConfigApp.FS + nom_dir;
		debug("Dir:"+pathSetSdCard + "\n");

		//crear directorio
		File directorio = new File(pathSetSdCard);
		if (!directorio.exists() && !directorio.isDirectory()){

			if (directorio.mkdirs()) {
				debug("Directorio creado.\n");
			return true;
			} else {
				debug("No pudo crear directorio\n");
			}
		} else {
			debug("El directorio ya existe\n");
		}
		return false;
	}
	private void addNotification() {
	    NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_bt_notification)
                        .setLargeIcon(BitmapFactory.decodeResource(getResources(), ConfigApp.BTON))
                        .setContentTitle("Unico conectado")
                        .setOngoing(true)
                        .setContentText("This is a test notification");


        Intent notificationIntent = new Intent(this, MainActivity.class);

	    int mNotificationId = ConfigApp.NOTIFICATION_ID;


        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mNotifyMgr.notify(mNotificationId, mBuilder.build());
    }
	private void removeNotification() {
		NotificationManager nMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		nMgr.cancel(ConfigApp.NOTIFICATION_ID);

	}

	/**
	 * Reports whether the URL answers a HEAD request with 200; on true it opens WebActivity with
	 * WEBPAGE=true.
	 */
	private class MyTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected void onPreExecute() {

		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean responde=false;
			try {
				// Static setting for every HttpURLConnection in the process; a redirect reply is
				// not 200, so it counts as false.
				HttpURLConnection.setFollowRedirects(false);
				HttpURLConnection con =
						(HttpURLConnection) new URL(params[0]).openConnection();
				con.setRequestMethod("HEAD");
				responde=(con.getResponseCode() == HttpURLConnection.HTTP_OK);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			return responde;
		}
		@Override
		protected void onPostExecute(Boolean result) {
			if ( result) {
				webSplash(true);
			}

		}

	}
	void plantillaX()
	{
		try {
			String archivo = ConfigApp.EXTSTORAGE + ConfigApp.FS + ConfigApp.NETIODIR + ConfigApp.FS + "Plantilla NTLink" + ConfigApp.EXTENSION;
			ConfigApp.debug("Genera:" + archivo);

			File f = new File(archivo);
			FileOutputStream salida = new FileOutputStream(f);

			PrintWriter linneas = new PrintWriter(salida);

				linneas.println("");

			linneas.flush();
			linneas.close();
		}catch (Exception e){
			e.printStackTrace();
		}
	}
}
