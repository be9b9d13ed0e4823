/*
 * Reads a programming file in XML into a list of programacionRow entries and writes such a list
 * back in the same layout. parsear checks for the root "programacion" element and walks its
 * children. Each "registro" becomes a row through leerRegistro, "clave" and "claveenc" are stored
 * for getCLAVE and getCLAVEENC, and any other element is skipped whole by saltarEtiqueta. Each row
 * carries an error flag that is set when its value fails its regex. grabar is static and shares no
 * state with the parser.
 */
package ar.com.melnodor.netioconnect;

import android.util.Xml;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//**************************************************************************************************
public class ProgXMLManager {

    programacionRow programacionRow = new programacionRow();
    /**
     * A null namespace makes require check only the event type and the tag name.
     */
    private static final String ns = null;

    private static final String PREFIJO = "datosWeb";
    private static final String ATRIBUTO_CALIFICACION = "calificacion";
    private static final String ATRIBUTO_OPINIONES = "noOpiniones";

    private static final String TAG_PROGRAMACION = "programacion";
    private static final String TAG_REGISTRO = "registro";
    private static final String TAG_NOMBRE = "nombre";
    private static final String TAG_DESCRIPCION = "descripcion";
    private static final String TAG_TOOLTIP = "tooltip";
    private static final String TAG_TIPO = "tipo";
    private static final String TAG_SIZE = "size";
    private static final String TAG_REGEX = "regex";
    private static final String TAG_VALOR = "valor";
    private static final String TAG_CLAVE = "clave";
    private static final String TAG_CLAVEENC = "claveenc";
    String archivo;

    private String CLAVE="";
    private String CLAVEENC="";











    /**
     * Returns null rather than an empty list when anything fails, because every exception is
     * caught here, including a wrong root tag or an invalid regex. The stream is closed in every
     * case.
     */
    public ArrayList<programacionRow> parsear(InputStream in) throws XmlPullParserException, IOException {

        try {
            ConfigApp.debug("PASA0");
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            // A null encoding lets the parser take the encoding from the document itself.
            parser.setInput(in, null);
            // Moves to the root start tag, past any prolog, which leerRegistros then requires.
            parser.nextTag();
            return leerRegistros(parser);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        finally {
            in.close();
        }
        return null;
    }




    /**
     * Loops over the root's children until the root's end tag. Each helper leaves the parser on
     * the end tag of the child it read, so next() moves on to the following sibling. Repeated
     * clave or claveenc elements keep the last value.
     */
    private ArrayList<programacionRow> leerRegistros(XmlPullParser parser) throws XmlPullParserException, IOException {
        ArrayList<programacionRow> entradas = new ArrayList<programacionRow>();

        parser.require(XmlPullParser.START_TAG, ns, TAG_PROGRAMACION);
        ConfigApp.debug("PASA1");
        while (parser.next() != XmlPullParser.END_TAG) {
            ConfigApp.debug("PASA2");
            // Text and whitespace between children are ignored.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            switch (name) {
                case TAG_REGISTRO:
                    entradas.add(leerRegistro(parser));
                    break;
                case TAG_CLAVE:
                    CLAVE=leerString(parser, TAG_CLAVE);
                    break;
                case TAG_CLAVEENC:
                    CLAVEENC=leerString(parser, TAG_CLAVEENC);
                    break;
                default:
                    saltarEtiqueta(parser);
                    break;
            }
        }
        return entradas;
    }



    /**
     * Tags missing from a record stay as empty strings, and unknown tags are skipped together with
     * their content.
     */
    private programacionRow leerRegistro(XmlPullParser parser) throws XmlPullParserException, IOException {
        String nombre="";
        String descripcion="";
        String tooltip="";
        String tipo="";
        String size="";
        String regex="";
        String valor="";
        int errorProg=0;
        parser.require(XmlPullParser.START_TAG, ns, TAG_REGISTRO);
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the entry tag
            switch (name) {
                case TAG_NOMBRE:
                    nombre=leerString(parser, TAG_NOMBRE);
                    break;
                case TAG_DESCRIPCION:
                    descripcion=leerString(parser, TAG_DESCRIPCION);
                    break;
                case TAG_TOOLTIP:
                    tooltip=leerString(parser, TAG_TOOLTIP);
                    break;
                case TAG_TIPO:
                    tipo=leerString(parser, TAG_TIPO);
                    break;
                case TAG_SIZE:
                    size=leerString(parser, TAG_SIZE);
                    break;
                case TAG_REGEX:
                    regex=leerString(parser, TAG_REGEX);
                    break;
                case TAG_VALOR:
                    valor=leerString(parser, TAG_VALOR);
                    break;
                default:
                    saltarEtiqueta(parser);
                    break;
            }
        }

        // El valor es erroneo si no cumple la expresion regular
        if (!regex.equals(""))
        {
            // A match anywhere in the value counts as valid. With regex "[0-9]+", value "ab12"
            // gives errorProg 0 and "abc" gives 1. An empty regex leaves errorProg at 0, and an
            // invalid one throws PatternSyntaxException, which makes parsear return null.
            Pattern patternRegex = Pattern.compile(regex);
            Matcher matcher = patternRegex.matcher(valor);
            errorProg=matcher.find() ? 0 : 1;
        }

        return new programacionRow(nombre, descripcion, tooltip, tipo, size, regex, valor, errorProg);
    }





    /**
     * Reads the text of a leaf element; any child element inside it makes the second require
     * throw.
     */
    private String leerString(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, ns, tag);
        String texto = obtenerTexto(parser);
        parser.require(XmlPullParser.END_TAG, ns, tag);

        return texto;
    }

    /**
     * For an empty element, next() already returns END_TAG, so "" is returned and the parser stays
     * there for leerString's check. Otherwise nextTag moves from the text to the end tag.
     */
    private String obtenerTexto(XmlPullParser parser) throws IOException, XmlPullParserException {
        String resultado = "";
        if (parser.next() == XmlPullParser.TEXT) {
            resultado = parser.getText();
            parser.nextTag();
        }
        return resultado;
    }

    /**
     * Skips the current element and all its children by counting depth, and leaves the parser on
     * that element's end tag. Example: for <a><b/></a> the depth goes 1, 2, 1, 0.
     */
    private void saltarEtiqueta(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }





    /**
     * Builds the path from ConfigApp parts plus the trimmed name and extension, overwrites any
     * file already there, and returns that path, or null on any exception. The layout matches what
     * parsear reads: clave first, one registro per line, and claveenc last inside the root.
     */
    public static String grabar(String filename, ArrayList<programacionRow> listado, String clave, String claveEnc) {
        try {
            String file=ConfigApp.EXTSTORAGE + ConfigApp.FS + ConfigApp.NETIODIR + ConfigApp.FS + filename.trim() + ConfigApp.EXTENSION;
            ConfigApp.debug("GRABAR ARCHI:" + file);
            File archivo = new File(file);
            FileOutputStream fosArchivo = new FileOutputStream(archivo);
            PrintWriter pw = new PrintWriter(fosArchivo);
            pw.println("<programacion>");
            pw.println("<clave>"+escaparXml(clave)+"</clave>");
            for (int i = 0; i < listado.size(); i++) {
                pw.print("<registro>");
                pw.print("<nombre>"+escaparXml(listado.get(i).getNombre())+"</nombre>");
                pw.print("<descripcion>"+escaparXml(listado.get(i).getDescripcion())+"</descripcion>");
                pw.print("<tooltip>"+escaparXml(listado.get(i).getTooltip())+"</tooltip>");
                pw.print("<tipo>"+escaparXml(listado.get(i).getTipo())+"</tipo>");
                pw.print("<size>"+escaparXml(listado.get(i).getSize())+"</size>");
                pw.print("<regex>"+escaparXml(listado.get(i).getRegex())+"</regex>");
                pw.print("<valor>"+escaparXml(listado.get(i).getValor())+"</valor>");
                pw.println("</registro>");
            }
            pw.println("<claveenc>"+escaparXml(claveEnc)+"</claveenc>");
            pw.println("</programacion>");
            pw.flush();
            pw.close();
            return file;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // Escapa los caracteres especiales de XML para el texto de una etiqueta
    private static String escaparXml(Object valor) {
        // String.valueOf turns null into the text "null". Replacing "&" first keeps the entities
        // added afterwards from being escaped again, so "a<b&c" becomes "a&lt;b&amp;c".
        String texto = String.valueOf(valor);
        return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /**
     * Both getters return "" until a parsed file has supplied the tag.
     */
    public String getCLAVE() {
        return CLAVE;
    }

    public String getCLAVEENC() {
        return CLAVEENC;
    }
}   //CLASE ProgXMLManager
