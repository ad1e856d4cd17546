package unnamed;

/**
 * Shared dialog callbacks. ChoiceDialog and ChoiceDialogFragment use onSelectedItem and onNeutralClick.
 */
public interface TrackCallbacks {
    void onPositiveClick();

    void onNegativeClick();

    void onNeutralClick();

    void onSelectedItem(int index);
}
