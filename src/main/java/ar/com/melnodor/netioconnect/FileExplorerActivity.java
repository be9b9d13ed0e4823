/*
 * Browses external storage and returns the path of the file the user taps. onCreate reads an
 * optional extension filter and a base subfolder from the intent, then fill lists the start
 * folder. Tapping a folder or ".." calls fill again. Tapping a file returns its absolute path
 * under "FILE_SELECTED" with RESULT_OK and closes the screen.
 */
package ar.com.melnodor.netioconnect;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import ar.com.melnodor.netioconnect.utils.FileInfo;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileExplorerActivity extends AppCompatActivity {
	
	ListView lista;
	
	/**
	 * Folder currently listed. Tapping a folder or ".." changes it.
	 */
	private File currentFolder;

	private FileArrayAdapter fileArrayListAdapter;
	
	private FileFilter fileFilter;
	private ArrayList<String> extensions;

	private File fileSelected;

	/**
	 * Subfolder relative to the external storage root. When it is empty, browsing starts at the
	 * root itself.
	 */
	String BASEFOLDER = "";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_explorer);

		lista = (ListView) findViewById(R.id.listaFile);
		lista.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Get the selected item
				FileInfo fileInfo = fileArrayListAdapter.getItem(position);
				if(fileInfo.isFolder() || fileInfo.isParent()) {
					currentFolder = new File(fileInfo.getPath());
					fill(currentFolder);

				} else {
					fileSelected = new File(fileInfo.getPath());
					Intent intent = new Intent();
					intent.putExtra("FILE_SELECTED", fileSelected.getAbsolutePath());
					//resultado
					setResult(RESULT_OK, intent);

                    Log.i("FILE CHOOSER","result ok (" + fileSelected.getAbsolutePath() + ")");

					finish();
				}
			}
		});

		Bundle extras = getIntent().getExtras();
		if( extras != null ){
			//si recibo extensiones para filtrar, asi lo creo
			if(extras.getStringArrayList("EXTENSIONS") != null){
				extensions = extras.getStringArrayList("EXTENSIONS");
				fileFilter = new FileFilter() {
					@Override
					public boolean accept(File file) {
						// Directories always pass so the user can still navigate. The extension is
						// taken from the last dot and keeps the dot, so the list must hold entries
						// like ".txt", e.g. "a.b.txt" yields ".txt". Names without a dot are
						// rejected.
						return file.isDirectory()|| (file.getName().contains(".") && extensions.contains( file.getName().substring( file.getName().lastIndexOf(".") ) ) );
					}
				};
			}

			if(extras.getString("") != null){
				BASEFOLDER = extras.getString("");
			}

		}

		if( BASEFOLDER.equals("") ) {
			currentFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
		}else{
			currentFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + BASEFOLDER );
		}

		fill(currentFolder);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_fileexplorer, menu);

		// This menu registers no item of its own, so it updates whichever item another screen last
		// stored in ConfigApp.
		if (ConfigApp.threadConnected == null)
			ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTOFF);
		else
			ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTON);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_fileexplorer_salir)
			salir(null);

		return super.onOptionsItemSelected(item);
	}

	public void salir(View v) {
		finish();
	}

	@Override
	public void onStart(){
		// Orientation is applied on every start, so a change made elsewhere takes effect when this
		// screen comes back.
		super.onStart();

		ConfigApp.setOrientacion(FileExplorerActivity.this);
	}
	
	/**
	 * Rebuilds the list for a folder. Non-hidden directories come first, then non-hidden files
	 * with their size in bytes, each group sorted by FileInfo's ordering, and a new adapter
	 * replaces the old one.
	 */
	private void fill(File folder)
	{            
	        File[]listFile;
	        
	        if(fileFilter!= null){
		        listFile= folder.listFiles(fileFilter);//lista los archivos
	        }
	        else{
		        listFile= folder.listFiles();//lista los archivos
	        }
	        
	        // The title shows only the last path segment, not the full path.
	        setTitle(getString(R.string.currentDir)+": "+folder.getName());
			//arrays donde voy a guardar los archivos y los directorios
	        List<FileInfo>dir = new ArrayList<FileInfo>();
	        List<FileInfo>fls = new ArrayList<FileInfo>();
	        // listFiles returns null for an unreadable folder; the loop then throws, the catch
	        // logs it, and the list holds at most the ".." entry.
	        try{
				long fileSize;
				for(File currentFile: listFile){
					if (currentFile.isDirectory() && !currentFile.isHidden()) {//para todos los directorios
						dir.add(new FileInfo(currentFile.getName(), "Folder", currentFile.getAbsolutePath(), true, false));//agrego carpeta y formatos
					} else if (!currentFile.isHidden()){ //para todos los archivos
						fileSize = currentFile.length();
						fls.add(new FileInfo(currentFile.getName(), getString(R.string.fileSize)+": "+fileSize, currentFile.getAbsolutePath(), false, false));
					}
				}
	        }catch(Exception e){
				e.printStackTrace();
	        }
		
	        Collections.sort(dir);//ordena ascendente
	        Collections.sort(fls);//ordena ascendente
	        
	        // Files are appended after folders, so folders always head the list.
	        dir.addAll(fls);
	        // The ".." entry is omitted at the storage root itself.
	        if(!folder.getAbsolutePath().equalsIgnoreCase(Environment.getExternalStorageDirectory().getAbsolutePath()) && folder.getParentFile() != null)//si no estoy en raiz
	        	dir.add(0, new FileInfo("..", "ParentDirectory", folder.getParent(), false, true));
	        
	        fileArrayListAdapter= new FileArrayAdapter(FileExplorerActivity.this, R.layout.file_row, dir);
	        lista.setAdapter(fileArrayListAdapter);
	}
}
