/*
 * An Android screen that edits, saves and exchanges a device's parameter list. setListData parses
 * a file through ProgXMLManager into rows shown in the ListView, and tapping a row opens a dialog
 * that edits or deletes it in the adapter's list. To program the device, getCadena turns the rows
 * into short chunks and ProgProgress writes them one by one from a worker thread. To retrieve,
 * RetProgress registers this activity in ConfigApp and sends a request; setData collects incoming
 * text until a full reply arrives, then hands it through comandoRecuperado, comandoCMD and
 * comandoDATA to the polling thread, which applies it with procesaComando.
 */
package ar.com.melnodor.netioconnect;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import ar.com.melnodor.netioconnect.utils.EncAES256;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class programacion extends AppCompatActivity {


    /**
     * CR and LF make up CRLF, which ends every line written to the device and marks the end of a
     * reply in setData.
     */
    static final char CR     = '\r';
    static final char LF     = '\n';
    static final String CRLF = "" + CR + LF;

    /**
     * Menu item whose icon shows the connection state; it is also published as
     * ConfigApp.BT_ICON_ACTIVO.
     */
    MenuItem fld_BT_LOCAL;

    /**
     * Plain key read from the loaded file; it prefills both key dialogs and is written back when
     * saving.
     */
    String  CLAVE      = "";
    /**
     * Key read from the file as a hex string; when it is empty, the "encrypted key" checkbox in
     * the key dialogs is disabled.
     */
    String  CLAVEENC   = "";

    ListView lv1 = null;
    TextView fld_archivo = null;

    /**
     * Shared by ProgProgress and RetProgress; the worker thread writes progressBarStatus, and the
     * Handler runs the UI update on the thread that created it, which is the activity's main
     * thread.
     */
    ProgressDialog progressBar;
    private int progressBarStatus = 0;
    private Handler progressBarHandler = new Handler();

    /**
     * Reply parser state kept across setData calls: datas holds the text received so far,
     * comandoIn is true once the reply tag is found, comandoPos is the index just past that tag,
     * and CMDTAG is the field separator used in every outgoing line.
     */
    String datas = "";
    boolean comandoIn  = false;
    String  comando    = "";
    int     comandoPos = 0;
    String  CMDTAG     = "#";
    /**
     * Starts the retrieval request and is the tag setData searches for at the start of a reply.
     */
    final String comando_PROG   = "AVATEC";

    /**
     * Handoff from setData to the polling thread in RetProgress; the flag goes true only once a
     * complete reply has been stored in the two strings.
     */
    boolean comandoRecuperado = false;
    String  comandoCMD        = "";
    String  comandoDATA       = "";

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState) {


        super.onCreate(savedInstanceState);

        // Starts with no retrieval pending and no activity registered to receive reply text.
        ConfigApp.recuperaPROG    = false;
        ConfigApp.programacionACT = null;
        comandoRecuperado         = false;


        setContentView(R.layout.activity_programacion);

        lv1 = ((ListView)findViewById(R.id.listView));

        fld_archivo = ((TextView)findViewById(R.id.prg_archivo));

        // Loads whatever file ConfigApp.FULLNAMEPROG names; a null name leaves the list empty.
        setListData(ConfigApp.FULLNAMEPROG);


        lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override

            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The row type picks the editor: "boolean" opens a checkbox, while "text" and
                // "numeric" open a text field. A tap on any other type does nothing.
                final programacionRow row = (programacionRow)parent.getItemAtPosition(position);
                if (row.getTipo().equals("boolean")) {
                    dialogCheck(row, position);
                }
                if (row.getTipo().equals("text")||row.getTipo().equals("numeric")) {
                    dialogText(row, position);
                }
            }
        });
    }

    /*
    ** MENU STUFF
     */
    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_programacion, menu);
        // The icon reflects only whether a connection thread exists at the moment the menu is
        // built.
        fld_BT_LOCAL = menu.findItem(R.id.action_programacion_ntcom);
        ConfigApp.BT_ICON_ACTIVO  = fld_BT_LOCAL;
        if (ConfigApp.threadConnected == null) {
            ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTOFF);
        } else {
            ConfigApp.BT_ICON_ACTIVO.setIcon(ConfigApp.BTON);
        }

        return true;
    }

    //----------------------------------------------------------------------------------------------
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The back item finishes the activity; the item is still passed to super afterwards.
        int id = item.getItemId();
        if (id == R.id.action_programacion_back) {
            salir(null);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override

    public void onStart() {
        super.onStart();
        ConfigApp.setOrientacion(this);
    }

    //----------------------------------------------------------------------------------------------
    public void salir(View view) {
        finish();
    }

    //----------------------------------------------------------------------------------------------
    private String setListData(String filename) {
        // Starts empty, so a failed read or an unreadable format shows an empty list. The method
        // returns the file name actually loaded, or null on failure.
        ArrayList<programacionRow> progs = new ArrayList<programacionRow>() ;

        if (filename == null) {
            fld_archivo.setText("Vacio");
        } else {

            try {
                File f = new File(filename);
                FileInputStream S = new FileInputStream(f);
                ProgXMLManager parser = new ProgXMLManager();
                progs = parser.parsear(S);
                if (progs == null) {
                    // On a format error the name is dropped, so the screen and ConfigApp show no
                    // file.
                    Toast.makeText(this, "ERROR: FORMATO DE ARCHIVO INCORRECTO", Toast.LENGTH_LONG).show();
                    progs    = new ArrayList<programacionRow>();
                    filename = null;
                }


                // The keys are read from the parser even when parsing returned null.
                CLAVE      = parser.getCLAVE();
                CLAVEENC   = parser.getCLAVEENC();

                ConfigApp.debug("CLAVE: ***");
                ConfigApp.debug("CLAVEENC: ***");

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "ERROR: NO SE PUDO LEER EL ARCHIVO", Toast.LENGTH_LONG).show();
                filename = null;
            }
        }

        lv1.setAdapter(new progarmacionAdapter(this, progs));
        // FULLNAMEPROG is cleared on failure, but BASENAMEPROG keeps its previous value, and
        // dialogGuardar later uses it as the default name.
        ConfigApp.FULLNAMEPROG = filename;
        if (ConfigApp.FULLNAMEPROG == null) {
            fld_archivo.setText("");
        } else {
            ConfigApp.BASENAMEPROG = new File(ConfigApp.FULLNAMEPROG).getName();
            fld_archivo.setText("("+ConfigApp.BASENAMEPROG+")");
        }

        return filename;
    }

    /*
    ** BOTONES
     */
    //----------------------------------------------------------------------------------------------
    public void programar_prg(View view) {
        // Both device actions need a live connection thread; without one, only a toast is shown.
        if (ConfigApp.threadConnected != null) {
            dialogProgramar();
        } else {
            Toast.makeText(this, "Dispositivo desconectado", Toast.LENGTH_SHORT).show();
        }
    }

    //----------------------------------------------------------------------------------------------
    public void retrive_prg(View view) {
        if (ConfigApp.threadConnected != null) {
            dialogRetrieve();
        } else {
            Toast.makeText(this, "Dispositivo desconectado", Toast.LENGTH_SHORT).show();
        }
    }

    //----------------------------------------------------------------------------------------------
    public void abrir_prg(View view) {
        // Opens the file picker limited to three extensions, starting from ConfigApp.NETIODIR,
        // which is passed under an empty extra key. The result comes back in onActivityResult
        // under request code 123.
        ConfigApp.debug("ABRIR");
        Intent i = new Intent(this, FileExplorerActivity.class);
        ArrayList<String> EXT = new ArrayList<String>();
        EXT.add(".xml");
        EXT.add(".txt");
        EXT.add(".ntc");
        i.putExtra("EXTENSIONS",EXT);
        i.putExtra("", ConfigApp.NETIODIR);
        startActivityForResult(i, 123);
    }

    //----------------------------------------------------------------------------------------------
    public void grabar_prg(View view) {
        ConfigApp.debug("GRABAR");
        // The current file's base name is offered as the default; null falls back to the template
        // name inside dialogGuardar.
        dialogGuardar(ConfigApp.BASENAMEPROG);
    }

    /*
    ** FILE EXPLORER
     */
    //----------------------------------------------------------------------------------------------
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 123 with RESULT_OK reloads the list; a cancel, or any other request code,
        // just shows a toast.
        if (requestCode == 123 && resultCode == RESULT_OK) {
            String fileName = data.getStringExtra("FILE_SELECTED");
            setListData(fileName);
        } else {
            Toast.makeText(this, "NO SEL. ARCNIVO", Toast.LENGTH_SHORT).show();
        }
    }

    /*
    ** DIALOGOS
     */
    //----------------------------------------------------------------------------------------------
    void dialogText(final programacionRow row, final int posicion) {
        // The message joins the description and the tooltip; for example, description "Tiempo"
        // with tooltip "seg" gives "Tiempo\n(seg)". When both are empty, no message is set.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(row.getNombre());
        String mensaje = "";
        if (!row.getDescripcion().equals("")) {
            mensaje = row.getDescripcion();
        }
        if (!row.getTooltip().equals("")) {
            mensaje+="\n("+row.getTooltip()+")";
        }

        if (!mensaje.equals("")) {
            builder.setMessage(mensaje);
        }

        final EditText input = new EditText(this);
        input.setText(row.getValor());
        if (row.getTipo().equals("numeric")) {
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
        }

        // A size that is empty or not a number leaves maxLengt at 0, which means no length limit.
        int maxLengt=0;
        InputFilter.LengthFilter lenghtFilter = null;
        PartialRegexInputFilter regExFilter   = null;

        try {
            maxLengt = Integer.parseInt(row.getSize());
        } catch(Exception e) {
        }
        if (maxLengt != 0) {
            lenghtFilter = new InputFilter.LengthFilter(maxLengt);
        }

        if (!row.getRegex().equals("")) {
            regExFilter  = new PartialRegexInputFilter(row.getRegex());
        }

        // setFilters replaces the whole filter array, so each case installs its own complete set.
        // When both filters exist, the regex filter runs first and the length filter second.
        if ((lenghtFilter != null) && (regExFilter != null)) {
            input.setFilters(new InputFilter[]{regExFilter, lenghtFilter});
        } else  {
            if (lenghtFilter != null) {
                input.setFilters(new InputFilter[]{lenghtFilter});
            }
            if (regExFilter != null) {
                input.setFilters(new InputFilter[]{regExFilter});
            }
        }

        builder.setView(input);

        // OK stores the typed text through cambiarValor, and the neutral button deletes the row at
        // this position. Both act on the position captured when the dialog opened.
        builder.setPositiveButton(" ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nuevoValor = input.getText().toString();
                cambiarValor(posicion, nuevoValor);
            }
        });

        builder.setNegativeButton(" ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        builder.setNeutralButton(" ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                borrarRow(posicion);
            }

            ;
        });

        final AlertDialog dialog = builder.create();
        // The buttons exist only once the dialog is showing, so their icons are set in the show
        // listener rather than on the builder.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogA) {
                Button b1 = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                Button b2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button b3 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                b1.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_delete, 0, 0, 0);
                b1.setBackgroundColor(Color.TRANSPARENT);
                b2.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_cancel, 0, 0, 0);
                b2.setBackgroundColor(Color.TRANSPARENT);
                b3.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_ok, 0, 0, 0);
                b3.setBackgroundColor(Color.TRANSPARENT);

                b2.invalidate();
                b3.invalidate();

            }
        });


        dialog.show();

    }

    //----------------------------------------------------------------------------------------------
    void dialogCheck(final programacionRow row, final int posicion) {
        // Checked only when the stored value is exactly "true"; any other value shows unchecked,
        // and OK then writes back "true" or "false".
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String mensaje = row.getDescripcion();

        if (!mensaje.equals("")) {
            builder.setMessage(mensaje);
        }
        builder.setTitle(row.getNombre());

        final CheckBox input = new CheckBox(this);
        input.setChecked(row.getValor().equals("true"));
        if (!row.getTooltip().equals("")) {
            input.setText(row.getTooltip());
        }
        builder.setView(input);

        builder.setPositiveButton(R.string.option_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                boolean flg = input.isChecked();
                cambiarValor(posicion, flg ? "true" : "false");
            }
        });

        builder.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        builder.setNeutralButton(R.string.option_borrar, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                borrarRow(posicion);
            }

            ;
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogA) {
                Button b1 = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                Button b2 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button b3 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                b1.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_delete, 0, 0, 0);
                b1.setBackgroundColor(Color.TRANSPARENT);
                b2.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_cancel, 0, 0, 0);
                b2.setBackgroundColor(Color.TRANSPARENT);
                b3.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_ok, 0, 0, 0);
                b3.setBackgroundColor(Color.TRANSPARENT);

                b2.invalidate();
                b3.invalidate();

            }
        });

        dialog.show();

    }

    //----------------------------------------------------------------------------------------------
    void dialogNumeric(final programacionRow row, final int posicion) {
        // Uses the same size and regex filtering as dialogText, with numeric input, plain
        // OK/Cancel buttons and no delete option.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(row.getNombre());
        builder.setMessage(row.getDescripcion());

        final EditText input = new EditText(this);
        input.setText(row.getValor());
        input.setInputType(InputType.TYPE_CLASS_NUMBER);

        int maxLengt=0;
        InputFilter.LengthFilter lenghtFilter = null;
        PartialRegexInputFilter regExFilter   = null;

        try {
            maxLengt = Integer.parseInt(row.getSize());
        } catch(Exception e) {
        }
        if (maxLengt != 0) {
            lenghtFilter = new InputFilter.LengthFilter(maxLengt);
        }

        if (!row.getRegex().equals("")) {
            regExFilter  = new PartialRegexInputFilter(row.getRegex());
        }

        if ((lenghtFilter != null) && (regExFilter != null)) {
            input.setFilters(new InputFilter[]{regExFilter, lenghtFilter});
        } else  {
            if (lenghtFilter != null) {
                input.setFilters(new InputFilter[]{lenghtFilter});
            }
            if (regExFilter != null) {
                input.setFilters(new InputFilter[]{regExFilter});
            }
        }

        builder.setView(input);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String nuevoValor = input.getText().toString();
                cambiarValor(posicion, nuevoValor);
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        builder.show();

    }

    //----------------------------------------------------------------------------------------------
    void cambiarValor(final int posicion, final String valor) {
        // Stores the value on the row in the adapter's own list, then re-checks it against the
        // row's regex with find(), so a match anywhere in the value counts. For example, regex
        // "[0-9]" with value "a1" clears the error. Error 1 later makes getCadena refuse to
        // program. A row with no regex keeps whatever error flag it already had, such as 2 from a
        // retrieval.
        ConfigApp.debug("ACA:"+valor);
        progarmacionAdapter A = ((progarmacionAdapter)lv1.getAdapter());
        ArrayList<programacionRow> rows = A.getListData();

        final programacionRow row  = rows.get(posicion);
        row.setValor(valor);
        if (!row.getRegex().equals("")) {
            Pattern pat = Pattern.compile(row.getRegex());
            Matcher mat = pat.matcher(valor);
            if (!mat.find()) {
                row.setError(1);
            } else {
                row.setError(0);
            }
        }
        // Redraws just this row by passing its current child view to getView; the child index is
        // relative to the first visible row. For a row scrolled out of view, getChildAt returns
        // null.
        int firstPosition = lv1.getFirstVisiblePosition();
        int wantedChild = posicion - firstPosition;
        View wantedView = lv1.getChildAt(wantedChild);
        lv1.getAdapter().getView(posicion, wantedView, lv1);
    }

    //----------------------------------------------------------------------------------------------
    void borrarRow(int posicion) {
        // Removes the row from the list the adapter holds, then notifies the adapter so the
        // ListView redraws; every later row moves up one position.
        progarmacionAdapter A = ((progarmacionAdapter)lv1.getAdapter());
        ArrayList<programacionRow> rows = A.getListData();
        rows.remove(posicion);
        ((progarmacionAdapter)lv1.getAdapter()).notifyDataSetChanged();
    }

    //----------------------------------------------------------------------------------------------
    void dialogGuardar(String filename) {

        // With no file loaded, the default name comes from ConfigApp.PLANTILLAFULLNAME.
        if (filename == null) {
            filename = ConfigApp.PLANTILLAFULLNAME;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Guardar");

        final EditText input = new EditText(this);
        // Offers the text before the last dot, so "equipo.xml" is shown as "equipo".
        input.setText(filename.substring(0, filename.lastIndexOf(".")));
        input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        // Each inserted piece of text must be made only of letters and digits, so typing or
        // pasting "my-file" is rejected as a whole.
        RegexInputFilter regFilter = new RegexInputFilter("[0-9A-Za-z]+");
        input.setFilters(new InputFilter[]{regFilter});
        builder.setView(input);

        builder.setPositiveButton(R.string.option_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String   filename = input.getText().toString();
                progarmacionAdapter A = ((progarmacionAdapter)lv1.getAdapter());
                ArrayList<programacionRow> rows = A.getListData();
                // grabar returns the saved file's full path or null, and the screen label and
                // ConfigApp follow that result.
                ConfigApp.FULLNAMEPROG = ProgXMLManager.grabar(filename, rows, CLAVE, CLAVEENC);
                if (ConfigApp.FULLNAMEPROG == null) {
                    fld_archivo.setText("");
                } else {
                    ConfigApp.BASENAMEPROG = new File(ConfigApp.FULLNAMEPROG).getName();
                    fld_archivo.setText("(" + ConfigApp.BASENAMEPROG + ")");
                }
            }
        });

        builder.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });


        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogA) {
                Button b1 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button b2 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                b1.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_cancel, 0, 0, 0);
                b1.setBackgroundColor(Color.TRANSPARENT);
                b2.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_ok, 0, 0, 0);
                b2.setBackgroundColor(Color.TRANSPARENT);


                b1.invalidate();
                b2.invalidate();

            }
        });

        dialog.show();


    }

    /*
    ** Programar
     */
    //----------------------------------------------------------------------------------------------
    private  ArrayList<String> getCadena(ArrayList<programacionRow>rows) {
        // Each row becomes "name:value;", with boolean values sent as 1 or 0, and rows keep their
        // list order. For example, A=true (boolean) and B=12 give "A:1;B:12;". It returns null as
        // soon as any row carries error 1. An empty list gives an empty result rather than null.
        String cadena                          = "";
        ArrayList<String> cadenasPROG = new ArrayList<String>();
        for (int i=0; i<rows.size(); i++) {
            if (rows.get(i).getError() == 1) {
                return null;
            }
            String elemento ;
            if (rows.get(i).getTipo().equals("boolean")) {
                elemento = rows.get(i).getNombre()+":"+(rows.get(i).getValor().equals("true") ? "1" : "0")+";";
                // Start a new chunk when adding this pair would go past 145 characters. Each chunk
                // is sent as a separate write. A single pair longer than 145 still goes out alone.
                if (cadena.length() > 0 && (cadena+elemento).length() > 145) {
                    cadenasPROG.add(cadena);
                    cadena = "";
                }
                cadena += elemento;
            } else {
                elemento = (rows.get(i).getNombre()+":"+rows.get(i).getValor()+";");
                if (cadena.length() > 0 && (cadena+elemento).length() > 145) {
                    cadenasPROG.add(cadena);
                    cadena = "";
                }
                cadena += elemento;
            }
        }
        if (cadena.length() > 0) {
            cadenasPROG.add(cadena);
        }
        return cadenasPROG;
    }

    //----------------------------------------------------------------------------------------------
    void dialogProgramar() {

        // The chunks are built before the dialog opens, so edits made while it is open are not
        // sent.
        final progarmacionAdapter A = ((progarmacionAdapter)lv1.getAdapter());
        final ArrayList<programacionRow> rows = A.getListData();
        final ArrayList<String> progs = getCadena(rows);

        if (progs == null) {
            Toast.makeText(this, "CORREGIR ERRORES", Toast.LENGTH_SHORT).show();
        } else {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            LayoutInflater LI = getLayoutInflater();
            View view = LI.inflate(R.layout.dialog_programacion, null);
            builder.setView(view);

            // The key field starts with CLAVE. Checking the box disables the field, and OK then
            // takes the key from decrypting CLAVEENC with ConfigApp.CLAVE_DENC instead of the
            // typed text.
            final EditText prog_clave = (EditText) view.findViewById(R.id.prog_clave);
            final CheckBox prog_enc = (CheckBox) view.findViewById(R.id.prog_enc);
            prog_enc.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox cb = (CheckBox) v;
                    if (cb.isChecked()) {
                        prog_clave.setEnabled(false);
                    } else {
                        prog_clave.setEnabled(true);
                    }
                }
            });
            prog_clave.setText(CLAVE);
            if (CLAVEENC.equals("")) {
                prog_enc.setEnabled(false);
            }

            builder.setTitle("Ingrese clave");

            builder.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Do nothing
                }
            });

            builder.setPositiveButton(R.string.option_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String clave = "";

                    if (prog_enc.isChecked()) {
                        EncAES256 E = new EncAES256();
                        E.addLlave(ConfigApp.CLAVE_DENC);
                        clave = E.dencDatos(E.hexToByte(CLAVEENC));
                    } else {
                        clave = prog_clave.getText().toString();
                    }
                    // The resolved key goes into the prefix of every chunk line.
                    ProgProgress(clave, progs);
                }
            });

            final AlertDialog dialog = builder.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogA) {
                    Button b1 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    Button b2 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                    b1.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_cancel, 0, 0, 0);
                    b1.setBackgroundColor(Color.TRANSPARENT);
                    b2.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_ok, 0, 0, 0);
                    b2.setBackgroundColor(Color.TRANSPARENT);

                    b1.invalidate();
                    b2.invalidate();

                }
            });
            dialog.show();

        }
    }

    //----------------------------------------------------------------------------------------------
    void dialogRetrieve() {

        // Uses the same key dialog as dialogProgramar; the current row list is passed on so a
        // reply can update it in place.
        final progarmacionAdapter A = ((progarmacionAdapter)lv1.getAdapter());
        final ArrayList<programacionRow> progs = A.getListData();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        LayoutInflater LI = getLayoutInflater();
        View view = LI.inflate(R.layout.dialog_programacion,null);
        builder.setView(view);

        final EditText prog_clave = (EditText)view.findViewById(R.id.prog_clave);
        final CheckBox prog_enc   = (CheckBox)view.findViewById(R.id.prog_enc);
        prog_enc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox cb = (CheckBox)v;
                if (cb.isChecked()) {
                    prog_clave.setEnabled(false);
                } else {
                    prog_clave.setEnabled(true);
                }
            }
        });
        prog_clave.setText(CLAVE);
        if (CLAVEENC.equals("")) {
            prog_enc.setEnabled(false);
        }


        builder.setTitle ("Ingrese clave");

        builder.setNegativeButton(R.string.option_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Do nothing
            }
        });

        builder.setPositiveButton(R.string.option_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String clave = "";

                if (prog_enc.isChecked()) {
                    EncAES256 E = new EncAES256();
                    E.addLlave(ConfigApp.CLAVE_DENC);
                    clave = E.dencDatos(E.hexToByte(CLAVEENC));
                } else {
                    clave = prog_clave.getText().toString();
                }
                ConfigApp.debug("LACLAVE ***");
                RetProgress(clave,progs);
            }
        });
        final AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogA) {
                Button b1 = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                Button b2 = dialog.getButton(AlertDialog.BUTTON_POSITIVE);

                b1.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_cancel, 0, 0, 0);
                b1.setBackgroundColor(Color.TRANSPARENT);
                b2.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.dialog_ok, 0, 0, 0);
                b2.setBackgroundColor(Color.TRANSPARENT);

                b1.invalidate();
                b2.invalidate();

            }
        });
        dialog.show();
    }

    //----------------------------------------------------------------------------------------------
    public void ProgProgress(final String clave, final ArrayList<String> progs) {
        // Checks the connection again because it may have dropped while the key dialog was open.
        ConfigApp.debug("PASA PROG 1");
        if (ConfigApp.threadConnected == null) {
            Toast.makeText(this, "Dispositivo desconectado", Toast.LENGTH_SHORT).show();
            return;
        }
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(false);
        progressBar.setMessage("Programacion en progreso ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        // The bar counts chunks, so its maximum is the number of lines to send.
        progressBar.setMax(progs.size());
        progressBar.show();
        progressBar.setCanceledOnTouchOutside(false);
        progressBarStatus = progs.size()==1 ? 1 : 0;
        new Thread(new Runnable() {
            public void run() {


                int i=0;
                while (i < progs.size()) {
                    if (ConfigApp.threadConnected == null) break;
                    ConfigApp.debug("PASA ("+i+")");
                    // Each line is PREFIJO_PROG, then the key, "#", the chunk and CRLF. For
                    // example, key "k" and chunk "A:1;" give PREFIJO_PROG + "k#A:1;\r\n".
                    ConfigApp.threadConnected.write(ConfigApp.PREFIJO_PROG + clave + CMDTAG + progs.get(i) + CRLF);
                    // The status is updated before the post so the UI runnable reads the new
                    // count.
                    progressBarStatus = ++i;
                    progressBarHandler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progressBarStatus);
                        }
                    });
                    // The WAITNEXTPROG pause comes only between chunks, not after the last one;
                    // the loop also stops early if the connection disappears.
                    if (i < progs.size()) {
                        try {
                            Thread.sleep(ConfigApp.WAITNEXTPROG);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The extra second keeps the full bar on screen before it is dismissed.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                progressBar.dismiss();
            }
        }).start();
    }

    //----------------------------------------------------------------------------------------------
    public void RetProgress(final String clave, final ArrayList<programacionRow> progs) {
        // Returns early, with nothing sent or registered, if the connection has dropped.
        ConfigApp.debug("PASA RET 1");
        if (ConfigApp.threadConnected == null) {
            Toast.makeText(this, "Dispositivo desconectado", Toast.LENGTH_SHORT).show();
            return;
        }
        // Registration and the flag reset happen before the request is written, so a reply that
        // arrives at once finds setData ready to handle it.
        ConfigApp.programacionACT = this;
        ConfigApp.recuperaPROG    = true;
        comandoRecuperado         = false;
        // The request is comando_PROG, "#", the key, "#" and CRLF.
        ConfigApp.threadConnected.write(comando_PROG + CMDTAG + clave + CMDTAG + CRLF);
        progressBar = new ProgressDialog(this);
        progressBar.setCancelable(true);
        progressBar.setMessage("Recuperando programacion ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setProgress(0);
        // The bar advances one step per second of waiting, and ProgressBar clamps values above the
        // maximum, so it stays full after three seconds while the wait goes on.
        progressBar.setMax(3);
        progressBar.show();
        progressBar.setCanceledOnTouchOutside(false);
        progressBarStatus = 0;
        new Thread(new Runnable() {
            public void run() {

                int i=0;
                // Polls once a second until setData flags a reply, the connection drops or the
                // user cancels the dialog with Back.
                while ((!comandoRecuperado)&&(ConfigApp.threadConnected != null)&&progressBar.isShowing()) {
                    progressBarStatus = ++i;
                    progressBarHandler.post(new Runnable() {
                        public void run() {
                            progressBar.setProgress(progressBarStatus);
                        }
                    });

                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                progressBar.dismiss();
                // Nothing is applied when the wait ended through a dropped connection or a cancel.
                if (comandoRecuperado) {
                    // Row values are changed in place and the list redrawn, both on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            procesaComando(comandoCMD, comandoDATA, progs);
                            ((progarmacionAdapter)lv1.getAdapter()).notifyDataSetChanged();
                        }
                    });
                }
            }
        }).start();
    }

    //----------------------------------------------------------------------------------------------
    public String setData(String data) {

        // Reply text can arrive split across calls, so it is appended to datas and the parse state
        // carries over. Null means no complete reply yet. A complete reply returns a display
        // string and clears the ConfigApp registration.
        datas += data;

        // Runs at most twice per call: first to find the tag, then to look for the closing CRLF.
        while (true) {
            if (comandoIn) {
                // The search starts one character past the tag, so the separator that follows the
                // tag is skipped. For example, with "xxAVATEC#A:1;\r\n", comandoPos is 8 and the
                // data is "A:1;".
                int fin = datas.indexOf(CRLF,comandoPos+1);
                if (fin != -1) {
                    String palabra = datas.substring(comandoPos+1,fin);
                    comandoIn      = false;
                    comandoPos     = 0;
                    // Everything up to and including the CRLF is dropped, including any text
                    // before the tag; only what follows stays for the next call.
                    datas          = datas.substring(fin+CRLF.length(),datas.length());
                    comandoCMD     = comando;
                    comandoDATA    = palabra;
                    comandoRecuperado = true;
                    ConfigApp.recuperaPROG    = false;
                    ConfigApp.programacionACT = null;
                    return "\r\n<CMD:"+comando+">\r\n<DATA:"+palabra+">\r\n";
                }
                return null;
            } else {
                int abre = datas.indexOf(comando_PROG);
                if (abre == -1) {
                    return null;
                } else {
                    // comando always equals comando_PROG here, since it is cut from exactly where
                    // that tag was found.
                    comando    = datas.substring(abre,abre+comando_PROG.length());
                    comandoIn  = true;
                    comandoPos = abre+comando_PROG.length();
                }
            }
        }

    }

    //----------------------------------------------------------------------------------------------
    void procesaComando(String CMD, String DATA, ArrayList<programacionRow> progs) {

        // Only a reply tagged "AVATEC" is applied; any other command leaves the rows and the
        // handoff fields unchanged.
        if (CMD.equals("AVATEC")) {

            // DATA is split on ';' and then each piece on ':'. A tag with no value gets "". For
            // example, "A:0;B:15" with A a boolean set to "true" and B set to "12" leaves A at
            // "false" and B at "15", both with error 2.
            StringTokenizer st = new StringTokenizer(DATA.trim(), ";");
            while(st.hasMoreTokens()) {
                String aux = st.nextToken().trim();
                StringTokenizer st2 = new StringTokenizer(aux,":");
                String tag = st2.nextToken();
                String val = "";
                try {
                    val = st2.nextToken();
                } catch(NoSuchElementException e) {
                }
                for (int i=0;i<progs.size(); i++) {
                    if (progs.get(i).getNombre().equals(tag)) {
                        if (progs.get(i).getTipo().equals("boolean")) {
                            // For boolean rows, "0" maps to "false" and any other value maps to
                            // "true".
                            val = val.equals("0") ? "false" : "true";
                        }
                        // Only a value that differs is written, and error 2 marks it as changed by
                        // retrieval. The break stops at the first differing row with that name;
                        // rows the reply does not mention keep their values.
                        if (!progs.get(i).getValor().equals(val)) {
                            progs.get(i).setValor(val);
                            progs.get(i).setError(2);
                            break;
                        }
                    }
                }

            }
            // Clears the handoff so the same reply is not applied twice.
            comandoRecuperado = false;
            comandoCMD        = "";
            comandoDATA       = "";
            return;
        }
    }

    //----------------------------------------------------------------------------------------------
    public class PartialRegexInputFilter implements InputFilter {
        /**
         * Filters against the text that would result from the edit, not just the inserted piece.
         */
        private Pattern mPattern;

        public PartialRegexInputFilter(String regex) {
            mPattern = Pattern.compile(regex);
        }

        public CharSequence filter(CharSequence source, int start, int end,
                                   Spanned dest, int dstart, int dend) {

            // Rebuilds the field's would-be content: the text before the edit, the new piece, then
            // the text after the edit.
            CharSequence result =
                    dest.subSequence(0, dstart).toString()
                            + source.subSequence(start, end)
                            + dest.subSequence(dend, dest.length()).toString();

            Matcher matcher =
                    mPattern.matcher(result);

            // Accepts a full match, or input that hit the end while matching and so could still
            // become a match. For example, with "[0-9]{3}", "12" is kept, "1a" is rejected, and
            // "1234" is rejected. Returning "" drops the edit; returning null keeps it.
            if (!matcher.matches() && !matcher.hitEnd()) {
                return "";
            }
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------
    public static class RegexInputFilter implements InputFilter {
        /**
         * Used only in the error message for a null pattern.
         */
        private static final String CLASS_NAME =
                programacion.class.getSimpleName() + "$" + RegexInputFilter.class.getSimpleName();

        private Pattern mPattern;

        public RegexInputFilter(String pattern) {
            this(Pattern.compile(pattern));
        }

        public RegexInputFilter(Pattern pattern) {
            if (pattern == null) {
                throw new IllegalArgumentException(CLASS_NAME + " requires a regex.");
            }

            mPattern = pattern;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

            // Tests only the inserted text. A deletion has an empty source and fails the match,
            // but returning "" for it still leaves the text deleted.
            Matcher matcher = mPattern.matcher(source);

            if (!matcher.matches()) {
                return "";
            }
            return null;
        }
    }

    //----------------------------------------------------------------------------------------------
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }
}
