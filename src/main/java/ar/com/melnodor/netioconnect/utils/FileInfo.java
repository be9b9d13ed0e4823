/*
 * Holds one explorer entry's fields, fixed at construction, and orders entries by name alone.
 */
package ar.com.melnodor.netioconnect.utils;

/**
 * One entry of the file explorer; entries sort by name, ignoring case.
 */
public class FileInfo implements Comparable<FileInfo> {

    private String name;
    private String data;
    private String path;
    private boolean folder;
    private boolean parent;

    public FileInfo(String name, String data, String path, boolean folder, boolean parent) {
        this.name = name;
        this.data = data;
        this.path = path;
        this.folder = folder;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isParent() {
        return parent;
    }

    @Override
    public int compareTo(FileInfo o) {
        // Case-insensitive, so "a" sorts before "B"; folder and parent flags are not compared, and
        // names equal apart from case compare as 0.
        return name.compareToIgnoreCase(o.getName());
    }
}
