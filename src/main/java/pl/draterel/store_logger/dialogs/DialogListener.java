package pl.draterel.store_logger.dialogs;

/**
 * Shared dialog callbacks. ChoiceDialog uses onSelectedItem and onNeutralClick.
 */
public interface DialogListener {
    void onPositiveClick();

    void onNegativeClick();

    void onNeutralClick();

    void onSelectedItem(int index);
}
