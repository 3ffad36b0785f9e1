/*
 * Configures the shared Login web-content screen as page type 9, with the contact-us title text
 * and icon.
 */
package life.a7la.a7lasale;

// The web-content screen for contacting us (page type 9)
public class ContactUs extends Login {
    public ContactUs() {
        super(9, R.string.title_activity_contact_us, R.drawable.ic_contactus_title);
    }
}
