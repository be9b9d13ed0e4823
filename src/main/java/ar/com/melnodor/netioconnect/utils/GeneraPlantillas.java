/*
 * Copies a fixed set of six .ntc template files from the app's assets into the NETIODIR folder
 * under external storage, doing all the work in the constructor so that creating an instance
 * performs the copy. Each copy replaces any file of the same name, and a failed copy is only
 * printed, so the remaining templates are still tried.
 */
package ar.com.melnodor.netioconnect.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import ar.com.melnodor.netioconnect.ConfigApp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class GeneraPlantillas {

    public GeneraPlantillas(Context context){
        genera("Plantilla NTCom 2EIPCOM.ntc", context);
        genera("Plantilla NTCom4.ntc", context);
        genera("Plantilla NTCom23.ntc", context);
        genera("Plantilla NTLink GR.ntc", context);
        genera("Plantilla NTLink.ntc", context);
        genera("Plantilla WiFi App.ntc", context);
    }

    void genera(String nombre, Context context) {
        // For "Plantilla NTLink.ntc" the target is the storage root, FS, NETIODIR, FS, then that
        // name; the folder must already exist or the open fails.
        copyFileFromAssets(context,nombre,  Environment.getExternalStorageDirectory()
                .getAbsolutePath() + ConfigApp.FS + ConfigApp.NETIODIR + ConfigApp.FS + nombre);
    }

    void copyFileFromAssets(Context context, String filePath, String toPath) {
        AssetManager assets = context.getAssets();
        InputStream in = null;
        FileOutputStream out = null;
        try {
            in = assets.open(filePath);
            out = new FileOutputStream(new File(toPath));
            byte[] buffer = new byte[1024];
            int read = 0;
            // Reads up to 1024 bytes at a time and writes only the count actually read, stopping
            // when read returns -1.
            while ((read = in.read(buffer, 0, buffer.length)) != -1) {
                out.write(buffer, 0, read);
            }
        } catch(Exception e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try so a failed close of the input still lets the
            // output close.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }

    }

}
