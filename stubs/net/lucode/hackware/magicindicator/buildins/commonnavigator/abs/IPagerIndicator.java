package net.lucode.hackware.magicindicator.buildins.commonnavigator.abs;

/**
 * Stand-in for MagicIndicator's IPagerIndicator (not served): a view drawn under the titles that
 * follows the selected page (left and right edges of the title it sits under).
 */
public interface IPagerIndicator {
    void onPositionChanged(int left, int right);
}
