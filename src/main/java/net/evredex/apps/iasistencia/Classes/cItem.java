package net.evredex.apps.iasistencia.Classes;

/**
 * One list entry for the spinners: an id and its description.
 */
public class cItem {

    private String id;
    private String description;

    public cItem(String id, String description) {
        this.id = id;
        this.description = description;
    }

    public String getId() {
        return id;
    }

    public String getDescription() {
        return description;
    }
}
