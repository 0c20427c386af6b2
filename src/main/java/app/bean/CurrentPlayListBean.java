package app.bean;

/**
 * One row of a list: a station (title, link, image, track_id) or a genre (title, image, genre_id).
 */
public class CurrentPlayListBean {

    private String title;
    private String link;
    private String image;
    private String track_id;
    private String genre_id;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setTrack_id(String track_id) {
        this.track_id = track_id;
    }

    public String getGenre_id() {
        return genre_id;
    }

    public void setGenre_id(String genre_id) {
        this.genre_id = genre_id;
    }
}
