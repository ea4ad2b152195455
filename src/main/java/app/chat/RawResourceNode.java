/*
 * Holds a raw resource id and, for id 3 only, a list of 32 child nodes looked up by numbered raw
 * resource names from 1 to 32. Any other id leaves children null, so getChild and childCount need
 * a list built by loadChildren first.
 */
package app.chat;

import com.zendatec.sweetalk.activity.APP;

import java.util.ArrayList;

public class RawResourceNode {

    public int resId;
    public ArrayList<RawResourceNode> children = null;

    public RawResourceNode(int gifId) {
        loadChildren(gifId);
    }

    public RawResourceNode() {

    }

    public RawResourceNode getChild(int i) {
        return children.get(i);
    }

    public int childCount() {
        return children.size();
    }

    public final void loadChildren(int gifId) {

        // Loading happens at most once; a later call keeps the existing list.
        if (children != null)
            return;

        if (gifId == 3) {

            children = new ArrayList<>();

            for (int i = 1; i <= 32; i++) {
                // 这里使用预定义的资源文件
                RawResourceNode node = new RawResourceNode();
                // getIdentifier returns 0 when no raw resource has that name, and that 0 is stored
                // as is.
                node.resId = APP.getInstance().getApplicationContext().getResources().getIdentifier("sweetalk_" + i, "raw", APP.getInstance().getApplicationContext().getPackageName());
                children.add(node);
            }
        }

    }
}
