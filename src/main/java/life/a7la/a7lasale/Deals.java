/*
 * Configures the shared Login web-content screen as page type 8, with the deals title and icon.
 */
package life.a7la.a7lasale;

// The web-content screen for deals (page type 8)
public class Deals extends Login {
    public Deals() {
        super(8, R.string.title_activity_deals, R.drawable.ic_deals_title);
    }
}
