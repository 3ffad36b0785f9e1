package life.a7la.a7lasale;

// The web-content screen for stores (page type 7)
public class Stores extends Login {
    public Stores() {
        super(7, R.string.title_activity_stores, R.drawable.ic_stores_title);
    }
}
