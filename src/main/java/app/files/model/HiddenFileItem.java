package app.files.model;

/**
 * One hidden file of a folder: its row id, display name, hidden path, original path and backup
 * flag. The count is the row count of the query it came from; nothing reads it.
 */
public class HiddenFileItem {

    private String id, name, path, count, originalPath;
    private int syncState;

    public HiddenFileItem(String id, String name, String path, String count, String originalPath, int syncState) {
        this.id = id;
        this.name = name;
        this.path = path;
        this.count = count;
        this.originalPath = originalPath;
        this.syncState = syncState;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public String getOriginalPath() {
        return originalPath;
    }

    public int getSyncState() {
        return syncState;
    }
}
