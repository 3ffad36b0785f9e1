/*
 * Configures the shared Login web-content screen as page type 3, with the personal-info title text
 * and its icon.
 */
package life.a7la.a7lasale;

// The web-content screen for personal info (page type 3)
public class PersonalInfo extends Login {
    public PersonalInfo() {
        super(3, R.string.title_activity_personal_info, R.drawable.ic_personalinfo_title);
    }
}
