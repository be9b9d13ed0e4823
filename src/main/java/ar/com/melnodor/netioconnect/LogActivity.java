/*
 * Shows the current session log held in ConfigApp.LOG_ACTUAL, saves it to a named file in the
 * app's log folder, reopens a saved log, and shares the opened file. Opening goes through
 * FileExplorerActivity with request code 123; onActivityResult then loads the chosen file through
 * setLogData and records its name in logfile, which share_log needs. Saving runs dialogGuardar,
 * which calls grabarLog with the typed name. File paths depend on ConfigApp.EXTSTORAGE and
 * ConfigApp.FS, which only MainActivity.createDir assigns.
 */
package ar.com.melnodor.netioconnect;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Pattern;

public class LogActivity extends AppCompatActivity {
	/**
	 * Menu item for the connection icon; it is also published through ConfigApp.BT_ICON_ACTIVO.
	 */
	MenuItem fld_BT_LOCAL;
	/**
	 * Shows the log text: the live log at creation, or a file's contents after one is opened.
	 */
	TextView fld_actLog;
	/**
	 * Label showing "ACTUAL" for the live log, or the file name in parentheses after a save or
	 * open.
	 */
	TextView fld_archivo=null;
	/**
	 * Bare name (no folder) of the last file opened through the explorer; null until then. Saving
	 * through the dialog never sets it, so share_log stays blocked until a file is opened.
	 */
	String logfile=null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log);
		fld_archivo = (TextView)findViewById(R.id.log_archivo);
		fld_archivo.setText("ACTUAL");

		// Reset on every creation, so sharing needs a fresh open even after recreation.
		logfile=null;
	   fld_actLog=(TextView)findViewById(R.id.log_text);
		// Copies the log as it is now; later additions to ConfigApp.LOG_ACTUAL do not appear until
		// the screen is rebuilt.
		fld_actLog.setText(ConfigApp.LOG_ACTUAL);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // En el caso que se presente el ActionBar, agrega los ítems a la barra como referencia.
        getMenuInflater().inflate(R.menu.menu_programacion, menu);
        fld_BT_LOCAL=menu.findItem(R.id.action_programacion_ntcom);

        // Replaces whatever item MainActivity stored there, so the screen that last built its menu
        // owns the shared icon slot.
        ConfigApp.BT_ICON_ACTIVO = fld_BT_LOCAL;

		// The icon only reflects whether ConfigApp.threadConnected is null.
		if (ConfigApp.threadConnected == null) {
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

        // The back item just finishes the activity; the event is still handed to super.
        if (item_id==R.id.action_programacion_back){
            salir(null);
        }
        return super.onOptionsItemSelected(item);
    }
	@Override
	public void  onActivityResult(int requestCode, int resultCode, Intent data) {

		/*
		 -----
		 Recibe resultado de SELECCION de archivo de log
		 y lo muestra.
		 -----
		 */


		if ((requestCode == 123) && (resultCode == RESULT_OK)){

			// The FILE_SELECTED extra is treated as a full path; setLogData returns only its last
			// name element, or null if the read failed.
			logfile=setLogData(data.getStringExtra("FILE_SELECTED"));
			fld_archivo.setText(logfile == null ? "" : "(" +logfile +")" );

		}else{
			// Any other outcome, including a cancelled explorer, only shows this toast and leaves
			// the log view unchanged.
			Toast.makeText(this,"NO SEL. ARCNIVO",Toast.LENGTH_SHORT).show();

		}

	}
	@Override
	public void onStart() {
		super.onStart();
		ConfigApp.setOrientacion(this);
	}


	public void salir(View v) {
		finish();
	}

	public void grabar_log(View v ){
		/*
		Abre dialogo para preguntar Nombre, y graba el Archivo.

		 */
		ConfigApp.debug("GRABAR");

		dialogGuardar(null);
	}
	public void share_log(View v) {

		Intent share;
		File media;
		Uri uri;
		String filearchivo;

		if (logfile != null){
			share = new Intent(Intent.ACTION_SEND);
			share.setType("text/plain");

			// Rebuilds the path from the log folder plus the bare name, so sharing assumes the
			// opened file lives in NETIOLOGDIR.
			filearchivo=ConfigApp.EXTSTORAGE + ConfigApp.FS + ConfigApp.NETIODIR + ConfigApp.FS + ConfigApp.NETIOLOGDIR + ConfigApp.FS + logfile;
			System.out.println("ARCHIVO:"+filearchivo);

			media = new File(filearchivo);
			uri = Uri.fromFile(media);
			share.putExtra(Intent.EXTRA_STREAM, uri);
			startActivity(Intent.createChooser(share, "Share Image"));
		}
		else {
			tToast("Debe Abrir archivo de log");
		}
	}
	void dialogGuardar(String nombre_def){
		/*
		Dialog para Grabar nombre de archivo .

		 */
		String fecha_default;

		// With no name given, builds prefix + 14-digit timestamp + ConfigApp.EXTENSIONLOG as the
		// default.
		if (nombre_def == null) {

			// con la fecha
			Calendar c = Calendar.getInstance();
			Date d = c.getTime();
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			fecha_default = sdf.format(d);
			nombre_def=ConfigApp.LOGFULLNAME_PREFIJO + fecha_default + ConfigApp.EXTENSIONLOG;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Guardar Log");

		final EditText input = new EditText(this);
		// Requires a '.' in the name; everything from the last dot on is dropped, so the field
		// shows the name without its extension.
		String variable=nombre_def.substring(0,nombre_def.lastIndexOf("."));
		// The text is set before the filter is installed, so the default name keeps its digits
		// even though typing digits is blocked.
		input.setText(variable);
		input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
		// Each edit is checked on its own, so only letters can be typed or pasted.
		input.setFilters(new InputFilter[] { new RegexInputFilter("[A-Za-z]+") });

		builder.setView(input);

		builder.setPositiveButton(" ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				String nombre=input.getText().toString();

				File f = null;
				// grabarLog adds the folder and extension itself and returns the full path, or
				// null on any failure.
				String archivo=grabarLog(nombre);  //Muestra Nombre archivo completo
				if (archivo == null){
					// A failed save clears the label, leaving no file shown as active.
					fld_archivo.setText("");
				}else{
					f=new File(archivo);
					// Keeps only the file name for the label, without the folder.
					nombre=f.getName();
					fld_archivo.setText("(" + nombre +")");
				}
			}
		});

		builder.setNegativeButton(" ", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});

		final AlertDialog d = builder.create();
		// Buttons exist only after the dialog is shown, so their icons and transparent backgrounds
		// are set in the show listener.
		d.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialogInterface) {

				AlertDialog dialog = (AlertDialog) dialogInterface;

				Button btnNeg = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				Button btnPos = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

				btnNeg.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_cancel,0,0,0);
				btnNeg.setBackgroundColor(Color.TRANSPARENT);

				btnPos.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_ok,0,0,0);
				btnPos.setBackgroundColor(Color.TRANSPARENT);

				btnNeg.invalidate();
				btnPos.invalidate();

			}
		});

		d.show();

	}
	/**
	 * Writes ConfigApp.LOG_ACTUAL to NETIODIR/NETIOLOGDIR/<name trimmed>+EXTENSIONLOG under
	 * external storage, replacing any file with that name. Every exception, including a null name
	 * or a missing folder, is printed and gives null.
	 */
	String grabarLog(String nombreSIN) {
        /*
		 ----
        Graba el log actual
        ----
		@nombreSIN = String con el nombre del archivo
         */

		String nombre = nombreSIN; //Archivo

		try {
			String archivo = ConfigApp.EXTSTORAGE + ConfigApp.FS + ConfigApp.NETIODIR + ConfigApp.FS + ConfigApp.NETIOLOGDIR + ConfigApp.FS + nombre.trim() + ConfigApp.EXTENSIONLOG;
			System.out.println("GRABAR ARCHI:" + archivo);

			File f = new File(archivo);
			FileOutputStream salida = new FileOutputStream(f);

			PrintWriter linneas = new PrintWriter(salida);

			// print adds no line ending, so the file holds the log text exactly.
			linneas.print(ConfigApp.LOG_ACTUAL);


			linneas.flush();
			linneas.close();

			return archivo;  //	devuelve Nombre archivo en salida
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	/**
	 * Sends the allowed extensions as an ArrayList under "EXTENSIONS" and the log folder relative
	 * to storage; code 123 must match the check in onActivityResult.
	 */
	public void abrir_log( View v) {

		/*
		Abre el explorador de archivos filtrando por la extension de log.
		 */
		System.out.println("ABRIR");
		Intent intent = new Intent(this, FileExplorerActivity.class);
		ArrayList<String> mensaje = new ArrayList<String>();
		mensaje.add(ConfigApp.EXTENSIONLOG);

		intent.putExtra("EXTENSIONS", mensaje);

		intent.putExtra("", ConfigApp.NETIODIR + ConfigApp.FS + ConfigApp.NETIOLOGDIR);  // Origen del proceso
		int reqCode = 123;
		startActivityForResult(intent, reqCode);

	}
	/**
	 * Lines are joined with "\n" and no newline is added at the end; readLine strips "\r\n" as
	 * well as "\n", and an empty file gives "". Uses the platform default charset and closes the
	 * stream after the last line.
	 */
	public String convertStreamToString(FileInputStream fis) throws java.io.IOException{
		BufferedReader reader = new BufferedReader( new InputStreamReader(fis));
		StringBuilder sb = new StringBuilder();
		Boolean firstLine = true;

		String line = null;
		while((line = reader.readLine()) != null){
			if(firstLine){
				sb.append(line);
				firstLine = false;
			} else {
				sb.append("\n").append(line);
			}
		}
		reader.close();
		return sb.toString();
	}
	public String setLogData(String archivo){
		File path;
		/*
		Lee el archivo seleccionado y muestra su contenido.
		 */
		try {
			// Any failure while opening or reading is printed and gives null, leaving the view as
			// it was.
			path = new File(archivo);

			FileInputStream fis = new FileInputStream(path);

			// Muestra el contenido del archivo.
			fld_actLog.setText(convertStreamToString(fis));

			// Only the name is returned; share_log later rebuilds the full path from the log
			// folder.
			return path.getName();

		} catch (Exception e) {
			e.printStackTrace();
			return null;

		}

	}

	private void tToast(String mensaje) {    //	Texto en  Toast
		Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_SHORT).show();
	}

	/**
	 * An InputFilter that accepts an edit only when the whole inserted text matches the pattern.
	 */
	public static class RegexInputFilter implements InputFilter {
		/*
		Filtro de entrada que solo acepta texto que cumpla la expresion regular.
		*/

		private static final String CLASS_NAME = LogActivity.class.getSimpleName() +
				"$" + RegexInputFilter.class.getSimpleName();

		private Pattern mPattern;

		public RegexInputFilter(String regex) {
			this(Pattern.compile(regex));
		}

		public RegexInputFilter(Pattern pattern) {
			if (pattern == null) {
				throw new IllegalArgumentException(CLASS_NAME + " requires a regex.");
			}

			mPattern = pattern;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end,
								   Spanned dest, int dstart, int dend) {
			// A rejected edit returns "", so nothing is inserted; null keeps the source unchanged.
			// Deleting gives an empty source, which fails "[A-Za-z]+", but the "" result equals
			// the deletion, so it still works.
			if (!mPattern.matcher(source).matches()) {
				return "";
			}

			return null;
		}
	}

}
