package unnamed;

/**
 * Shared dialog callbacks. ChoiceDialog and ChoiceDialogFragment use onSelectedItem and onNeutralClick.
 */
public interface DialogListener {
    void onPositiveClick();

    void onNegativeClick();

    void onNeutralClick();

    void onSelectedItem(int index);
}
