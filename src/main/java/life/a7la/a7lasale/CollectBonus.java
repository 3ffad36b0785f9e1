/*
 * Configures the shared Login web-content screen as page type 6, with the collect-bonus title text
 * and its icon.
 */
package life.a7la.a7lasale;

// The web-content screen for collecting the bonus (page type 6)
public class CollectBonus extends Login {
    public CollectBonus() {
        super(6, R.string.title_activity_collect_bonus, R.drawable.ic_collectbonus_title);
    }
}
