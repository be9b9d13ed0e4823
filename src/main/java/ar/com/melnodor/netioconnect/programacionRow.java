/*
 * Plain holder for one row's fields; only valor and error can change after construction.
 */
package ar.com.melnodor.netioconnect;

/**
 * One row of a programming file. error: 0 ok, 1 the value fails its regex, 2 changed by a
 * retrieve.
 */
public class programacionRow {

    private String nombre;
    private String descripcion;
    private String tooltip;
    private String tipo;
    private String size;
    private String regex;
    private String valor;
    private int error;

    /**
     * All seven strings empty and error 0, so a default row's getters return "" rather than null.
     */
    public programacionRow() {
        this("", "", "", "", "", "", "", 0);
    }

    /**
     * Arguments follow the field order; error is stored unchecked, so values other than the codes
     * in the class comment are kept as given.
     */
    public programacionRow(String nombre, String descripcion, String tooltip, String tipo, String size, String regex, String valor, int error) {
        this.nombre = nombre;
        this.descripcion = descripcion;
        this.tooltip = tooltip;
        this.tipo = tipo;
        this.size = size;
        this.regex = regex;
        this.valor = valor;
        this.error = error;
    }

    public String getNombre() {
        return nombre;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public String getTooltip() {
        return tooltip;
    }

    public String getTipo() {
        return tipo;
    }

    public String getSize() {
        return size;
    }

    public String getRegex() {
        return regex;
    }

    public String getValor() {
        return valor;
    }

    /**
     * Changes the value only; error is left as it was, so callers set it separately.
     */
    public void setValor(String valor) {
        this.valor = valor;
    }

    public int getError() {
        return error;
    }

    public void setError(int error) {
        this.error = error;
    }
}
