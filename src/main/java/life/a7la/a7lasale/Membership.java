/*
 * Configures the shared Login web-content screen as page type 2, with the membership title text
 * and icon.
 */
package life.a7la.a7lasale;

// The web-content screen for memberships (page type 2)
public class Membership extends Login {
    public Membership() {
        super(2, R.string.title_activity_membership, R.drawable.ic_membership_title);
    }
}
