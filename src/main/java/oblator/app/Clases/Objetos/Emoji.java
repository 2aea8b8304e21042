/*
 * Holds an emoji record as three strings, id, url and idtematica, stored and returned exactly as
 * given.
 */
package oblator.app.Clases.Objetos;

public class Emoji {
    private String id, url, idtematica;

    /**
     * Starts with all three fields null, for mappers that fill objects through setters.
     */
    public Emoji() {
    }

    public Emoji(String id, String url, String idtematica) {
        this.id = id;
        this.url = url;
        this.idtematica = idtematica;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getIdtematica() {
        return idtematica;
    }

    public void setIdtematica(String idtematica) {
        this.idtematica = idtematica;
    }
}
