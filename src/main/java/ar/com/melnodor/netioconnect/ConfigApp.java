package ar.com.melnodor.netioconnect;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.util.Log;
import android.view.MenuItem;

import java.io.File;

/**
 * Shared state of the app: the connection, the screens that receive its data, the settings kept in
 * MainActivity's preferences and the app's constants.
 */
public class ConfigApp {

    //	Conexion
    public static ConnectedThread threadConnected = null;   // null mientras no hay conexion
    public static MenuItem BT_ICON_ACTIVO = null;            // Icono BT de la pantalla actual
    public static int BTON;                                  // Icono BT activo (MainActivity)
    public static int BTOFF;                                 // Icono BT apagado (MainActivity)

    public static boolean DEMO = false;
    public static boolean KEYBUSMODE = false;                // Datos recibidos van al panel
    public static boolean recuperaPROG = false;              // Datos recibidos van a programacion
    public static PanelActivity panelActivity = null;
    public static programacion programacionACT = null;

    public static String LOG_ACTUAL = "";                    // Log de la sesion
    public static String EXTSTORAGE = "";
    public static String FS = File.separator;

    //	Configuracion guardada
    public static final String ORIENTATION_TAG = "ORIENTATION";
    public static String ORIENTATION_VALUE = "Portrait";
    public static final String CLAVE_DENC_TAG = "CLAVE_DENC";
    public static String CLAVE_DENC = "DEMO";
    public static final String FULLNAMEPROG_TAG = "FULLNAMEPROG";
    public static String FULLNAMEPROG = null;
    public static String BASENAMEPROG = null;

    //	Constantes
    public static final String NETIODIR = "NETIO";
    public static final String NETIOLOGDIR = "LOG";
    public static final String EXTENSION = ".ntc";
    public static final String EXTENSIONLOG = ".txt";
    public static final String LOGFULLNAME_PREFIJO = "Log";
    public static final String PLANTILLAFULLNAME = "Plantilla.ntc";
    public static final String PREFIJO_PROG = "AVATEC#";
    public static final int WAITNEXTPROG = 500;          // ms entre envios de programacion
    public static final int MIN_SWIPE_DISTANCE = 50;     // px
    public static final int NOTIFICATION_ID = 1;

    public static String WEBPAGE = "http://www.ejemplo.example";

    public static void debug(String mensaje) {
        Log.d("NETIO", mensaje);
    }

    public static void setOrientacion(Activity activity) {
        if (ORIENTATION_VALUE.equals("Landscape")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }
}
