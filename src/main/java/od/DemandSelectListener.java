package od;

/**
 * Told how many survey entries are selected after each tap.
 */
public interface DemandSelectListener {
    void onCountChanged(int count);
}
