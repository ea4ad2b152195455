/*
 * Shows a popup menu of up to eight titled, optionally iconed entries beside an anchor view, with
 * an arrow pointing at the anchor, and reports the tapped entry once the popup closes. Callers set
 * placement and alignment through the chained setters, then call showMenu or showWithListener.
 * That call inflates the layout, fills the entry views, measures the content, computes a screen
 * position and shows the window. A click only records selectedIndex and dismisses; the dismiss
 * listener then unregisters the menu and calls back, so a dismissal without a click reports
 * nothing. Open menus are tracked per context in a shared static map guarded by the class lock, so
 * dismissAllFor can close every menu tied to one context.
 */
package app.popup;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import app.util.ScreenUtils;
import app.util.TextUtil;

import com.zendatec.sweetalk.R;
import com.alvotor.activity.AlvoTorApplication;
import com.alvotor.ui.ASWImageView;
import com.alvotor.ui.ASWTextView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each instance holds the state of one showing; calling showMenu again on the same instance
 * replaces popupWindow and all the view fields.
 */
public class AnchoredPopupMenu {
    /**
     * Shared instance handed out by getInstance; volatile so the double-checked creation there
     * publishes a fully built object to other threads.
     */
    public static volatile AnchoredPopupMenu instance;
    public PopupWindow popupWindow;
    public OnMenuItemSelectedListener listener;
    public static final int NO_SELECTION = -1;
    public Context context;
    /**
     * Menus registered by showMenu, keyed by the context they were shown with; each list is only
     * read or changed while holding the AnchoredPopupMenu class lock.
     */
    public static final Map<Object, List<AnchoredPopupMenu>> activeMenus = new ConcurrentHashMap<>();
    public ASWImageView upArrowView;
    public ASWImageView downArrowView;
    public ASWTextView menuItem0View;
    public ASWTextView menuItem1View;
    public ASWTextView menuItem2View;
    public ASWTextView menuItem3View;
    public ASWTextView menuItem4View;
    public ASWTextView menuItem5View;
    public ASWTextView menuItem6View;
    public ASWTextView menuItem7View;
    public View dividerView;

    /**
     * Although this is an instance method, it works only on the static map. The lock is reentrant,
     * so the dismiss listener's unregisterActive can take it again on this thread.
     */
    public void dismissAllFor(Object context) {
        synchronized (AnchoredPopupMenu.class) {
            List<AnchoredPopupMenu> menus = activeMenus.get(context);
            if (menus != null) {
                // Loops over a copy because dismissing a menu runs its dismiss listener, whose
                // unregisterActive removes that menu from this same list.
                for (AnchoredPopupMenu menu : new ArrayList<>(menus)) {
                    menu.dismissPopup();
                }
                // Clearing here also drops menus that were registered but never shown, such as one
                // that showMenu abandons when its activity is destroyed; dismissPopup does nothing
                // for those, so no listener runs.
                menus.clear();
                activeMenus.remove(context);
            }
        }
    }

    /**
     * Returns a fresh menu with default settings, automatic placement and start alignment,
     * independent of the shared instance.
     */
    public AnchoredPopupMenu create() {
        return new AnchoredPopupMenu();
    }

    public AnchoredPopupMenu setAlignment(int alignment) {
        this.alignment = alignment;
        return this;
    }

    public AnchoredPopupMenu setPosition(int position) {
        this.position = position;
        return this;
    }

    public AnchoredPopupMenu setListener(OnMenuItemSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Sets the listener before showing so the dismiss callback installed by showMenu sees it;
     * returns this for chaining.
     */
    public AnchoredPopupMenu showWithListener(Context context, View anchor, ArrayList<MenuItem> items, OnMenuItemSelectedListener listener) {
        setListener(listener);
        showMenu(context, anchor, items);
        return this;
    }

    /**
     * Values for position; the default 0 matches neither, which makes showMenu choose above or
     * below from the space around the anchor.
     */
    public static int POSITION_ABOVE = 1;
    public static int POSITION_BELOW = 2;
    public int position = 0;
    public static int ALIGN_CENTER = 2;
    public static int ALIGN_START = 1;
    public static int ALIGN_END = 3;
    /**
     * An alignment of 0 or ALIGN_START leaves the popup's left edge at the anchor's left edge
     * before clamping.
     */
    public int alignment = 0;

    /**
     * Receives the index of the tapped entry, called from the dismiss listener after the popup has
     * closed.
     */
    public interface OnMenuItemSelectedListener {
        void onItemSelected(int position);
    }

    // 菜单项类
    public static class MenuItem {
        public String title;
        /**
         * Resource id of the icon drawn above the title; 0 or a negative value means no icon.
         */
        public int iconRes;
    }

    // 单例
    public static AnchoredPopupMenu getInstance() {
        // The unlocked test skips the lock once the instance exists; the second test inside the
        // lock stops two threads that both saw null from creating two instances.
        if (instance == null) {
            synchronized (AnchoredPopupMenu.class) {
                if (instance == null) {
                    instance = new AnchoredPopupMenu();
                }
            }
        }
        return instance;
    }

    /**
     * Index clicked during the current showing; showMenu resets it to NO_SELECTION so a choice
     * from an earlier showing is not reported again.
     */
    public int selectedIndex = NO_SELECTION; // 默认未选择
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The index comes from the clicked view's tag, not from which field holds the view. A
            // String tag is converted with TextUtil.toIntOrZero, an Integer is used as is, and any
            // other tag leaves selectedIndex unchanged.
            Object obj = v.getTag();
            if (obj != null) {
                if (obj instanceof String) {
                    int index = TextUtil.toIntOrZero((String) v.getTag());
                    selectedIndex = index;
                } else if (obj instanceof Integer) {
                    int index = (Integer) v.getTag();
                    selectedIndex = index;
                }
            }

            // Dismissing triggers the dismiss listener, which reports selectedIndex; the click
            // itself never calls the listener.
            dismissPopup();
        }
    };

    /**
     * 显示菜单
     * @param anchor 锚点视图
     */
    public void showMenu(Context context, View anchor, ArrayList<MenuItem> menuItems) {
        // Kept for isContextDestroyed and unregisterActive, and used as the key in activeMenus.
        this.context = context;
        selectedIndex = NO_SELECTION;

        // 创建布局
        View menuView = LayoutInflater.from(context).inflate(R.layout.aswpopmenu_horizontal_dialog, null);

        // 初始化PopupWindow
        popupWindow = new PopupWindow(
            menuView,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // Focusable and outside-touchable with a background drawable lets a touch outside the
        // popup or the back key close it; that path leaves selectedIndex at NO_SELECTION, so
        // nothing is reported.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable());
        popupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_NOT_NEEDED);

        // 查找View并设置选项
        upArrowView = menuView.findViewById(R.id.upArrowIV);
        downArrowView = menuView.findViewById(R.id.downArrowIV);
        dividerView = menuView.findViewById(R.id.lineView);
        menuItem0View = menuView.findViewById(R.id.menu0TV);
        menuItem1View = menuView.findViewById(R.id.menu1TV);
        menuItem2View = menuView.findViewById(R.id.menu2TV);
        menuItem3View = menuView.findViewById(R.id.menu3TV);
        menuItem4View = menuView.findViewById(R.id.menu4TV);
        menuItem5View = menuView.findViewById(R.id.menu5TV);
        menuItem6View = menuView.findViewById(R.id.menu6TV);
        menuItem7View = menuView.findViewById(R.id.menu7TV);

        // 同一个点击事件
        menuItem0View.setOnClickListener(itemClickListener);
        menuItem1View.setOnClickListener(itemClickListener);
        menuItem2View.setOnClickListener(itemClickListener);
        menuItem3View.setOnClickListener(itemClickListener);
        menuItem4View.setOnClickListener(itemClickListener);
        menuItem5View.setOnClickListener(itemClickListener);
        menuItem6View.setOnClickListener(itemClickListener);
        menuItem7View.setOnClickListener(itemClickListener);

        // 显示选项
        int n = menuItems.size();
        // Icon edge length in pixels, applied as explicit bounds below because
        // setCompoundDrawables draws a drawable at its current bounds, not its intrinsic size.
        final int iconSize = ScreenUtils.dpToPx(18f);
        // Each block fills one of the eight fixed entry views in order. Entries past the eighth in
        // menuItems are not shown, and views with no matching entry keep whatever visibility the
        // layout gives them.
        if (n >= 1) {
            menuItem0View.setVisibility(View.VISIBLE);
            menuItem0View.setText(menuItems.get(0).title);
            if (menuItems.get(0).iconRes > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, menuItems.get(0).iconRes);
                if (drawable != null) {
                    // 设置图标
                    drawable.setBounds(0, 0, iconSize, iconSize);
                    // The icon goes in the top slot, above the title.
                    menuItem0View.setCompoundDrawables(null, drawable, null, null);
                }
            }
        }
        if (n >= 2) {
            menuItem1View.setVisibility(View.VISIBLE);
            menuItem1View.setText(menuItems.get(1).title);
            if (menuItems.get(1).iconRes > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, menuItems.get(1).iconRes);
                if (drawable != null) {
                    // 设置图标
                    drawable.setBounds(0, 0, iconSize, iconSize);
                    menuItem1View.setCompoundDrawables(null, drawable, null, null);
                }
            }
        }
        if (n >= 3) {
            menuItem2View.setVisibility(View.VISIBLE);
            menuItem2View.setText(menuItems.get(2).title);
            if (menuItems.get(2).iconRes > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, menuItems.get(2).iconRes);
                if (drawable != null) {
                    // 设置图标
                    drawable.setBounds(0, 0, iconSize, iconSize);
                    menuItem2View.setCompoundDrawables(null, drawable, null, null);
                }
            }
        }
        if (n >= 4) {
            menuItem3View.setVisibility(View.VISIBLE);
            menuItem3View.setText(menuItems.get(3).title);
            if (menuItems.get(3).iconRes > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, menuItems.get(3).iconRes);
                if (drawable != null) {
                    // 设置图标
                    drawable.setBounds(0, 0, iconSize, iconSize);
                    menuItem3View.setCompoundDrawables(null, drawable, null, null);
                }
            }
        }
        // The divider is made visible once there are five or more entries; the blocks for entries
        // six to eight set it again with no further effect.
        if (n >= 5) {
            dividerView.setVisibility(View.VISIBLE);
            menuItem4View.setVisibility(View.VISIBLE);
            menuItem4View.setText(menuItems.get(4).title);
            if (menuItems.get(4).iconRes > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, menuItems.get(4).iconRes);
                if (drawable != null) {
                    // 设置图标
                    drawable.setBounds(0, 0, iconSize, iconSize);
                    menuItem4View.setCompoundDrawables(null, drawable, null, null);
                }
            }
        }
        if (n >= 6) {
            dividerView.setVisibility(View.VISIBLE);
            menuItem5View.setVisibility(View.VISIBLE);
            menuItem5View.setText(menuItems.get(5).title);
            if (menuItems.get(5).iconRes > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, menuItems.get(5).iconRes);
                if (drawable != null) {
                    // 设置图标
                    drawable.setBounds(0, 0, iconSize, iconSize);
                    menuItem5View.setCompoundDrawables(null, drawable, null, null);
                }
            }
        }
        if (n >= 7) {
            dividerView.setVisibility(View.VISIBLE);
            menuItem6View.setVisibility(View.VISIBLE);
            menuItem6View.setText(menuItems.get(6).title);
            if (menuItems.get(6).iconRes > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, menuItems.get(6).iconRes);
                if (drawable != null) {
                    // 设置图标
                    drawable.setBounds(0, 0, iconSize, iconSize);
                    menuItem6View.setCompoundDrawables(null, drawable, null, null);
                }
            }
        }
        if (n >= 8) {
            dividerView.setVisibility(View.VISIBLE);
            menuItem7View.setVisibility(View.VISIBLE);
            menuItem7View.setText(menuItems.get(7).title);
            if (menuItems.get(7).iconRes > 0) {
                Drawable drawable = ContextCompat.getDrawable(context, menuItems.get(7).iconRes);
                if (drawable != null) {
                    // 设置图标
                    drawable.setBounds(0, 0, iconSize, iconSize);
                    menuItem7View.setCompoundDrawables(null, drawable, null, null);
                }
            }
        }

        // 设置关闭监听器
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // Runs on every dismissal, whether from a click, an outside touch or dismissAllFor; it
            // unregisters first, so the listener already finds this menu removed from activeMenus.
            @Override
            public void onDismiss() {
                unregisterActive();
                // Reports only when a click recorded an index and a listener is set.
                if (selectedIndex != NO_SELECTION && listener != null) {
                    listener.onItemSelected(selectedIndex);
                }
            }
        });

        // 获取锚点视图的位置
        int[] location = new int[2];
        int[] windowLocation = new int[2];
        // 获取视图在屏幕上的位置
        anchor.getLocationOnScreen(location);
        // windowLocation starts at the anchor's top-left in screen pixels and is moved below;
        // location keeps the original for the arrow margin.
        windowLocation[0] = location[0];
        windowLocation[1] = location[1];

        // 直接测量内容
        int[] wh = measureContent();
        // measureContent reads popupWindow's content view, so it must run after the window is
        // created above.
        int contentWidth = wh[0];
        int contentHeight = wh[1];

        // 再设置宽度
        popupWindow.setWidth(contentWidth);

        // 计算可用空间
        if (this.position == POSITION_BELOW) {
            // Below: with anchor top 600px, anchor height 120px and 8dp = 24px, y = 600 + 120 − 24
            // = 696.
            windowLocation[1] += anchor.getMeasuredHeight();
            // 顶部上移一些偏移量,使得箭头对准中心
            windowLocation[1] -= ScreenUtils.dpToPx(8);
            downArrowView.setVisibility(View.GONE);
            upArrowView.setVisibility(View.VISIBLE);
        } else if (this.position == POSITION_ABOVE) {
            // Above: the popup ends 8dp above the anchor's top; with anchor top 600px, content
            // 300px and 8dp = 24px, y = 600 − 300 − 24 = 276.
            windowLocation[1] -= contentHeight;
            // 顶部上移一些偏移量,使得箭头对准中心
            windowLocation[1] -= ScreenUtils.dpToPx(8);
            downArrowView.setVisibility(View.VISIBLE);
            upArrowView.setVisibility(View.GONE);
        } else if (contentHeight < AlvoTorApplication.instance.getScreenHeight()) {
            if (windowLocation[1] > (contentHeight + ScreenUtils.getStatusBarHeightCompat(context) + ScreenUtils.dpToPx(8))) {
                windowLocation[1] -= contentHeight;
                // 顶部上移一些偏移量,使得箭头对准中心
                windowLocation[1] -= ScreenUtils.dpToPx(8);
                downArrowView.setVisibility(View.VISIBLE);
                upArrowView.setVisibility(View.GONE);
            } else {
                windowLocation[1] += anchor.getMeasuredHeight();
                // 顶部上移一些偏移量,使得箭头对准中心
                windowLocation[1] -= ScreenUtils.dpToPx(8);
                downArrowView.setVisibility(View.GONE);
                upArrowView.setVisibility(View.VISIBLE);
            }
        } else {
            // Content at least as tall as the screen: it compares the overrun above, |top −
            // content|, with the overrun below, |top + content − screen|, and takes the side with
            // the smaller overrun. It caps the window height to the space on that side, without
            // the 8dp shift.
            if (Math.abs(windowLocation[1] - contentHeight) > Math.abs(windowLocation[1] + contentHeight - AlvoTorApplication.instance.getScreenHeight())) {
                windowLocation[1] += anchor.getMeasuredHeight();
                popupWindow.setHeight(AlvoTorApplication.instance.getScreenHeight() - windowLocation[1]);
                downArrowView.setVisibility(View.GONE);
                upArrowView.setVisibility(View.VISIBLE);
            } else {
                popupWindow.setHeight(windowLocation[1]);
                windowLocation[1] = 0;
                downArrowView.setVisibility(View.VISIBLE);
                upArrowView.setVisibility(View.GONE);
            }
        }

        // 注册弹出窗口
        synchronized (AnchoredPopupMenu.class) {
            // Registration comes before the destroyed check so that dismissAllFor below clears
            // this menu along with any others for the same context.
            List<AnchoredPopupMenu> menus = activeMenus.get(context);
            if (menus != null) {
                menus.add(this);
            } else {
                menus = new ArrayList<>();
                menus.add(this);
                activeMenus.put(context, menus);
            }
        }

        // 检查Activity是否已销毁
        if (isContextDestroyed()) {
            // The window has not been shown yet, so this only drops registrations and reports
            // nothing.
            dismissAllFor(context);
            return;
        }

        // 显示在指定位置
        final int parentWidth = anchor.getMeasuredWidth();
        // A zero anchor width skips alignment. Center example: anchor width 100 and content 300
        // give 50 − 150 = −100, moving the popup 100px left.
        if (parentWidth > 0 && this.alignment == ALIGN_CENTER) {
            windowLocation[0] += (parentWidth / 2 - contentWidth / 2);
        } else if (parentWidth > 0 && this.alignment == ALIGN_END) {
            // End alignment lines the popup's right edge up with the anchor's right edge.
            windowLocation[0] += (parentWidth - contentWidth);
        }

        // Keeps an 8dp margin from each screen edge; when the left clamp applies, the right edge
        // is not checked again.
        if (windowLocation[0] < ScreenUtils.dpToPx(8)) {
            windowLocation[0] = ScreenUtils.dpToPx(8);
        } else if ((windowLocation[0] + contentWidth) > AlvoTorApplication.instance.getScreenWidth() - ScreenUtils.dpToPx(8)) {
            windowLocation[0] = AlvoTorApplication.instance.getScreenWidth() - contentWidth - ScreenUtils.dpToPx(8);
        }

        // 上下箭头控制
        if (parentWidth != 0 && parentWidth < contentWidth) {
            // 计算锚点中心与弹出窗口左边缘的距离
            int leftMargin = (location[0] - windowLocation[0]) + (parentWidth / 2) - ScreenUtils.dpToPx(8);

            // 上箭头，注意padding
            LinearLayout.LayoutParams upParams = (LinearLayout.LayoutParams) upArrowView.getLayoutParams();
            // When the popup is wider than the anchor, the arrows are pinned left at (anchor left
            // − popup left) + half the anchor width − 8dp. Example: anchor at 500, popup at 350,
            // width 100 and 8dp = 24 give 150 + 50 − 24 = 176. The casts require the arrows'
            // parent to be a LinearLayout.
            upParams.gravity = Gravity.LEFT; // 不居中
            upParams.leftMargin = leftMargin;
            upParams.rightMargin = 0; // 清除右边距
            upArrowView.setLayoutParams(upParams);

            // 下箭头，注意padding
            LinearLayout.LayoutParams downParams = (LinearLayout.LayoutParams) downArrowView.getLayoutParams();
            downParams.gravity = Gravity.LEFT; // 不居中
            downParams.leftMargin = leftMargin;
            downParams.rightMargin = 0; // 清除右边距
            downArrowView.setLayoutParams(downParams);
        } else {
            // 箭头还是放在中间
            // 上箭头，注意padding
            LinearLayout.LayoutParams upParams = (LinearLayout.LayoutParams) upArrowView.getLayoutParams();
            // Otherwise the anchor is at least as wide as the popup, or has zero width, and both
            // arrows are centered with no margins.
            upParams.gravity = Gravity.CENTER_HORIZONTAL;
            upParams.leftMargin = 0;
            upParams.rightMargin = 0;
            upArrowView.setLayoutParams(upParams);

            // 下箭头，注意padding
            LinearLayout.LayoutParams downParams = (LinearLayout.LayoutParams) downArrowView.getLayoutParams();
            downParams.gravity = Gravity.CENTER_HORIZONTAL;
            downParams.leftMargin = 0;
            downParams.rightMargin = 0;
            downArrowView.setLayoutParams(downParams);
        }

        // Coordinates are absolute screen pixels with NO_GRAVITY; the anchor is passed to
        // showAtLocation as the parent view.
        popupWindow.showAtLocation(anchor, Gravity.NO_GRAVITY, windowLocation[0], windowLocation[1]);
    }

    /**
     * 隐藏菜单
     */
    public final void dismissPopup() {
        // Does nothing if the popup was never created or is already closed, so repeated calls do
        // not run the dismiss listener again.
        if (popupWindow != null && popupWindow.isShowing()) {
            popupWindow.dismiss();
        }
    }

    /**
     * 检查Activity是否已销毁
     */
    public final boolean isContextDestroyed() {
        // Contexts that are not activities are treated as not destroyed.
        if (context instanceof Activity) {
            return ((Activity) context).isDestroyed();
        }
        return false;
    }

    /**
     * 测量菜单内容尺寸
     */
    public final int[] measureContent() {
        // Limits width to the screen minus 8dp on each side, matching the clamp in showMenu, and
        // height to the screen height; AT_MOST lets wrap-content content measure smaller.
        int maxWidth = AlvoTorApplication.instance.getScreenWidth() - ScreenUtils.dpToPx(16);
        int maxHeight = AlvoTorApplication.instance.getScreenHeight();

        int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST);
        int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);

        popupWindow.getContentView().measure(widthMeasureSpec, heightMeasureSpec);

        return new int[] {
            popupWindow.getContentView().getMeasuredWidth(),
            popupWindow.getContentView().getMeasuredHeight()
        };
    }

    /**
     * Removes this menu from its context's list and drops the list once it is empty, so
     * activeMenus keeps no empty entries; called from the dismiss listener.
     */
    public final void unregisterActive() {
        synchronized (AnchoredPopupMenu.class) {
            List<AnchoredPopupMenu> menus = activeMenus.get(context);
            if (menus != null) {
                menus.remove(this);
                if (menus.size() == 0) {
                    activeMenus.remove(context);
                }
            }
        }
    }
}
