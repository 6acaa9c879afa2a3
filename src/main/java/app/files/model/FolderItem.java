/*
 * Holds one row of the folder list as strings: the folder id, its name, a file's new name taken
 * from that folder, and the folder's file count, all set once and read through getters.
 */
package app.files.model;

public class FolderItem {

    private String id, name, newName, count;

    public FolderItem(String id, String name, String newName, String count) {
        this.id = id;
        this.name = name;
        this.newName = newName;
        this.count = count;
    }

    public String getCount() {
        return count;
    }

    public String getId() {
        return id;
    }

    public String getNewName() {
        return newName;
    }

    public String getName() {
        return name;
    }
}
