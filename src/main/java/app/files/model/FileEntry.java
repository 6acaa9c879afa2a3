/*
 * Holds one file record: a numeric id, a display name and a path, set once in the constructor and
 * read through getters.
 */
package app.files.model;

public class FileEntry {

    String path;
    String name;
    int id;

    public FileEntry(int id, String name, String path) {
        this.id = id;
        this.name = name;
        this.path = path;
    }

    public String getPath() {
        return path;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
